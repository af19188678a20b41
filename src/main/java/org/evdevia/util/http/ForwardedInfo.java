package org.evdevia.util.http;

/**
 * One element of a Forwarded header (RFC 7239): the values of by, for, proto and host.
 */
public class ForwardedInfo {
	private String by;
	/**
	 * Holds the for= value; for is a reserved word in Java. Every field stays null when its
	 * parameter is absent.
	 */
	private String client;
	private String proto;
	private String host;

	public String getBy() {
		return by;
	}

	public void setBy(String by) {
		this.by = by;
	}

	/**
	 * @return the for= value.
	 */
	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
