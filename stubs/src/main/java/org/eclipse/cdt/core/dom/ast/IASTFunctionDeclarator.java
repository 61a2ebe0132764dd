/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IASTFunctionDeclarator extends IASTDeclarator {
}
