// Stand-in for ExoPlayer's ParserException: a manifest that could not be read.
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {
	public ParserException(String message) {
		super(message);
	}

	public ParserException(Throwable cause) {
		super(cause);
	}
}
