// Stand-in for SingSound SDK's com.constraint.OffLineSourceEnum (the kinds of offline evaluation resources).
package com.constraint;

public enum OffLineSourceEnum
{
	/** English and Chinese (the only kind the app uses) */
	SOURCE_BOTH
}
