/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.core.runtime.CoreException;

public interface ITranslationUnit {
	IASTTranslationUnit getAST() throws CoreException;
}
