/*
 * Names the channel of a RUM event; CGRum sends its name() as the channel parameter.
 */
package com.caltanix.sdk.rum;

public enum RumChannel {
    Payment
}
