/*
 * Once the product query has finished, this looks up the pay channel for the order's product id
 * and passes the order to JfGas.processOrder.
 */
package com.netease.ntunisdk.base;

class JfGas$3 implements JfGas.QueryProductCallback {
	final JfGas gas;
	final OrderInfo order;

	JfGas$3(final JfGas gas, final OrderInfo order) {
		this.gas = gas;
		this.order = order;
	}

	@Override
	public void callbackResult() {
		String paychannelSec = SdkMgr.getInst().getPayChannelByPid(order.getProductId());
		JfGas.processOrder(gas, order, paychannelSec);
	}
}
