/*
 * Wraps a non-null Finteza.BannerImpl and forwards each public getter to it, exposing the banner's
 * HTML, iframe markup, base URL, id and go link.
 */
package net.syronix.finteza;

public class Banner {
	private final Finteza.BannerImpl _mImpl;

	Banner(Finteza.BannerImpl impl) {
		if (impl == null) {
			throw new NullPointerException();
		}
		_mImpl = impl;
	}

	public final String toHtml() {
		return _mImpl.toHtml();
	}

	public final String toIFrame() {
		return _mImpl.toIFrame();
	}

	public final String getBaseUrl() {
		return _mImpl.getBaseUrl();
	}

	public final String getBannerId() {
		return _mImpl.getBannerId();
	}

	public final String getGoLink() {
		return _mImpl.getGoLink();
	}
}
