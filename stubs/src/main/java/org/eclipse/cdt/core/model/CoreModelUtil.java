/*
 * Stand-in for CDT (see README): the AST of a C/C++ source holds its function definitions alone,
 * found by a small scanner that skips comments, literals and preprocessor lines.
 */
package org.eclipse.cdt.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;

public class CoreModelUtil {
	private static final String CONTENT_TYPE__C_SOURCE = "cdt.standin.cSource";
	
	/**
	 * The translation unit of a C/C++ source file, or null for any other file.
	 */
	public static ITranslationUnit findTranslationUnit(final IFile file) {
		final IContentType type = Platform.getContentTypeManager().findContentTypeFor(file.getName());
		if (type == null || !type.getId().equals(CONTENT_TYPE__C_SOURCE)) {
			return null;
		}
		return () -> {
			try (InputStream in = file.getContents(true)) {
				final List<IASTDeclaration> definitions = findFunctionDefinitions(new String(in.readAllBytes(), file.getCharset()), file.getLocation().toOSString());
				return () -> definitions.toArray(new IASTDeclaration[definitions.size()]);
			} catch (IOException e) {
				throw new CoreException(Status.error(e.toString(), e));
			}
		};
	}
	
	/**
	 * A definition is a name, its parameter list and a body, at the top level.
	 */
	private static List<IASTDeclaration> findFunctionDefinitions(String text, String fileName) {
		final List<IASTDeclaration> definitions = new ArrayList<IASTDeclaration>();
		int depth = 0, parens = 0;
		int identStart = -1, identEnd = -1; // the last top-level identifier, while nothing follows it
		int nameStart = -1, nameEnd = -1; // the name before the open parameter list
		boolean defined = false; // the parameter list has just closed
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			final int start = i;
			if (text.startsWith("//", i) || (c == '#' && text.substring(text.lastIndexOf('\n', i - 1) + 1, i).isBlank())) {
				// To the line's end, and past escaped line ends of a preprocessor line.
				do {
					i = text.indexOf('\n', i + 1);
				} while (c == '#' && i > 0 && text.charAt(i - 1) == '\\');
				i = i < 0 ? text.length() : i;
			} else if (text.startsWith("/*", i)) {
				i = text.indexOf("*/", i + 2);
				i = i < 0 ? text.length() : i + 1;
			} else if (c == '"' || c == '\'') {
				while (++i < text.length() && text.charAt(i) != c) {
					if (text.charAt(i) == '\\') {
						i++;
					}
				}
			} else if (Character.isJavaIdentifierStart(c)) {
				while (i + 1 < text.length() && Character.isJavaIdentifierPart(text.charAt(i + 1))) {
					i++;
				}
				if (depth == 0 && parens == 0) {
					identStart = start;
					identEnd = i + 1;
				}
				defined = false;
				continue;
			} else if (depth == 0 && c == '(') {
				if (parens++ == 0) {
					nameStart = identStart;
					nameEnd = identEnd;
				}
			} else if (depth == 0 && c == ')' && parens > 0) {
				defined = --parens == 0 && nameStart >= 0;
				identStart = -1;
				continue;
			} else if (c == '{') {
				if (depth++ == 0 && defined) {
					definitions.add(functionDefinition(text.substring(nameStart, nameEnd), fileName, nameStart));
				}
			} else if (c == '}') {
				depth = Math.max(0, depth - 1);
			}
			identStart = -1;
			defined = false;
		}
		return definitions;
	}
	
	private static IASTFunctionDefinition functionDefinition(final String name, final String fileName, final int offset) {
		final IASTFileLocation location = new IASTFileLocation() {
			public String getFileName() { return fileName; }
			public int getNodeOffset() { return offset; }
			public int getNodeLength() { return name.length(); }
		};
		final IASTName astName = new IASTName() {
			public String getRawSignature() { return name; }
			public IASTFileLocation getFileLocation() { return location; }
		};
		return () -> () -> astName;
	}
}
