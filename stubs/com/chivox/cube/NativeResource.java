// Stand-in for Chivox's com.chivox.cube.NativeResource (an offline resource of the engine; the app passes none).
package com.chivox.cube;

public class NativeResource
{
}
