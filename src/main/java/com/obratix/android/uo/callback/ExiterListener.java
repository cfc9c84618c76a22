package com.obratix.android.uo.callback;

public interface ExiterListener {
	void onExit();

	// the channel has no exit screen: the game asks the user itself
	void onNo3rdExiterProvide();
}
