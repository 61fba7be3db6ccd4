/*
 * Constants with no values, used by name, one for each activation status that is reported.
 */
package com.selretec.common.utils.job;

/**
 * Message ids of the low-level states derived from a server's activation status.
 */
public enum ProductInfoLowLevelStates {
    LowLevelStateActivationCodeCouldNotDetermine,
    LowLevelStateActivationCodeUnreadable,
    LowLevelStateActivationCodeInvalid,
    LowLevelStateActivationCodeNodeLockedExpired,
    LowLevelStateActivationCodeEvaluationExpired,
    LowLevelStateActivationCodeNodeLockedEvaluationActive
}
