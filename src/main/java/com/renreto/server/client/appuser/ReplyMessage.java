package com.renreto.server.client.appuser;

/**
 * What the client reports about one pushed message (cmd 0x21).
 */
public class ReplyMessage {

	protected long messageid;
	protected String md5 = "";
	protected int opened;
	protected int deleted;
	protected String version = "";

	public void setMessageid(long messageid) {
		this.messageid = messageid;
	}

	public void setMd5(String md5) {
		this.md5 = md5 == null ? "" : md5;
	}

	public void setOpened(int opened) {
		this.opened = opened;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setVersion(String version) {
		this.version = version == null ? "" : version;
	}

	/**
	 * The body that follows the header in ClientMessage's 0x21 layout:
	 * [id length][id][opened][deleted][version length][version][md5 length][md5].
	 */
	public byte[] toBytes() {
		byte[] id = Long.toString(messageid).getBytes();
		byte[] ver = version.getBytes();
		byte[] m = md5.getBytes();
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(5 + id.length + ver.length + m.length);
		bb.put((byte) id.length).put(id).put((byte) opened).put((byte) deleted)
				.put((byte) ver.length).put(ver).put((byte) m.length).put(m);
		return bb.array();
	}
}
