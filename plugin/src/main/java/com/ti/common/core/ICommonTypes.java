package com.ti.common.core;

public interface ICommonTypes {
	// The tool chains a project can be built with.
	public enum ToolChain {
		TI,
		OTHER;
	}
}
