/*
 * Plugs StrategyActivity into the shared PushListenerService through its getActivityClass hook.
 */
package com.norroren.godsandglory.gcm;

import com.norroren.gcm.PushListenerService;
import com.norroren.godsandglory.StrategyActivity;

public class StrategyPushListenerService extends PushListenerService
{
    @Override
    protected Class<?> getActivityClass()
    {
        return StrategyActivity.class;
    }

}
