package net.syronix.finteza;

public final class R {
	private R() {
	}
}
