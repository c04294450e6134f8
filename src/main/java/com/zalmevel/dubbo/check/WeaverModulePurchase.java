/*
 * Contract for a purchase check on a Dubbo invocation; because the result is void, the default
 * implementation refuses a call only by throwing.
 */
package com.zalmevel.dubbo.check;

import org.apache.dubbo.rpc.Invocation;

public interface WeaverModulePurchase {

    void checkPurchase(Invocation invocation);

}
