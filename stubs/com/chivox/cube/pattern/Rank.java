// Stand-in for Chivox's com.chivox.cube.pattern.Rank (the score scale of a request).
package com.chivox.cube.pattern;

public enum Rank
{
	rank100
}
