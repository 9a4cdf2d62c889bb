package com.melnotec.jms.core.data;

import java.util.List;

/** Which statistics of a session's producers and consumers are started. */
public class SessionStatInfo {

	private List producerStatInfo;
	private List consumerStatInfo;

	public SessionStatInfo(List producerStatInfo, List consumerStatInfo) {
		this.producerStatInfo = producerStatInfo;
		this.consumerStatInfo = consumerStatInfo;
	}

	public List getProducerStatInfo() {
		return producerStatInfo;
	}

	public List getConsumerStatInfo() {
		return consumerStatInfo;
	}
}
