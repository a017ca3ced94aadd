package com.solsalor.fdk.eventbus;

/**
 * Posted by ExternalFlexionActivity when it has been created, so the core can start the remote
 * authentication from it.
 */
public final class ExternalActivityStartedEvent {
}
