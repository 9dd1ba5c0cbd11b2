/*
 * Education levels the request can target, sent by constant name.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * Targeting: the user's education.
 */
public enum Education {
	highSchool, college, graduate
}
