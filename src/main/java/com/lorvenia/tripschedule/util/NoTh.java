/*
 * Lazily creates one shared NoTh on the first getInstance call. mode is a separate static value.
 */
package com.lorvenia.tripschedule.util;

public class NoTh {
	public static int mode = 1;
	public static NoTh instance;
	private NoTh()
	{
	}
	public static NoTh getInstance()
	{
		if(instance == null)
		{
			instance = new NoTh();
		}
		return instance;
	}
}
