// Stand-in for SingSound SDK's com.constraint.OffLineSourceEnum (the kinds of offline evaluation resources).
package com.constraint;

public enum OffLineSourceEnum
{
	/** English only */
	SOURCE_EN,
	/** Chinese only */
	SOURCE_CN,
	/** English and Chinese */
	SOURCE_BOTH
}
