// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the error a provider answers
// with; its toString() gives the reason.
package com.zendesk.service;

public interface ErrorResponse {
}
