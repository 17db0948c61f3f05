/*
 * Builds a JavaScript program that finds the first occurrence of a query in each text node under
 * the page body and wraps it in a yellow font element. The function definitions are generated once
 * into a static string shared by all instances, and each constructor call adds its own call to
 * highlight with the escaped query. getQuery joins the two so the definitions come before the
 * call.
 */
package org.dm.webkit;

class TestDOMSupport {

	TestDOMSupport(String query) {

		// Only the first construction builds the preamble; later ones reuse it.
		if(preamble == null){
			StringBuffer sb = new StringBuffer();

		// Recurses through the body. A text node (type 3) holding the query is replaced by prefix
		// text, a font element wrapping the match, and suffix text. Each insert before children[i]
		// shifts the original node right, so i++ keeps it at i for the final removeChild; its i--
		// lets the loop's i++ reach the sibling that slides into i.
		sb.append("function processNode(node, query){\n");
		        sb.append("var children = node.childNodes;\n");
		        sb.append("for (var i = 0; i < children.length; i++){\n");
		        sb.append("if (children[i].nodeType == 3)\n");
		        sb.append("{\n");
		            sb.append("var text = children[i].nodeValue;\n");
		            sb.append("var newNodes = searchAndHighlight(text, query);\n");
		            sb.append("if (newNodes != null)\n");
		            sb.append("{\n");
		               sb.append("  if(newNodes[1] != null){\n");
		               sb.append("      node.insertBefore(newNodes[1],children[i]);\n");
		               sb.append("      i++;\n");
		               sb.append("  }\n");
		               sb.append("  node.insertBefore(newNodes[0],children[i]);\n");
		               sb.append("  children[i].appendChild(newNodes[2]);\n");
		               sb.append("  i++;\n");
		               sb.append("if(newNodes[3] != null){\n");
		               sb.append("  node.insertBefore(newNodes[3], children[i]);\n");
		               sb.append("  i++;\n");
		               sb.append("}\n");

		               sb.append("node.removeChild(children[i--]);\n");
		            sb.append("}\n");
		        sb.append("} \n");

		        sb.append("else\n");
		            sb.append("processNode(children[i], query);\n");
		        sb.append("}\n");
		sb.append("}\n");

		        // Matches only the first occurrence in a text node and returns [font, prefix,
		        // keyword, suffix]. Empty prefix or suffix slots stay undefined, which the != null
		        // checks in processNode treat as absent. Example: "abcXYZdef" with "XYZ" gives
		        // index 3, prefix "abc", keyword "XYZ", suffix "def".
		        sb.append("function searchAndHighlight(text, query)\n");
		        sb.append("{\n");
		            sb.append("  var index = text.indexOf(query);\n");
		            sb.append("  if (index < 0)\n");
		           sb.append("return null;\n");
		            sb.append("  var newText = new Array(4);\n");
		           sb.append("var keyword = \"\";\n");
		           sb.append("var prefix = \"\";\n");
		           sb.append("var suffix = \"\";\n");
		           sb.append("  var font = document.createElement(\"font\");\n");
		            sb.append("  font.setAttribute(\"color\", \"yellow\");\n");
		        sb.append("  newText[0] = font;\n");
		        sb.append("if (index == 0)\n");
		        sb.append("  keyword = text.substring(0, query.length);\n");
		        sb.append("else\n");
		        sb.append("{\n");
		            sb.append("  prefix = text.substring(0, index);\n");
		        sb.append("  keyword = text.substring(index, index + query.length);\n");
		        sb.append("}\n");

		        // For "abXY" with "XY", index is 2 and 2+2 is not below 4, so the suffix stays
		        // empty.
		        sb.append(" if (index + query.length < text.length)\n");
		        sb.append("  suffix = text.substring(index + query.length);\n");
		       sb.append("if (prefix != \"\") newText[1] = document.createTextNode(prefix);\n");
		        sb.append("  newText[2] = document.createTextNode(keyword);\n");
		        sb.append("if (suffix != \"\") newText[3] = document.createTextNode(suffix);\n");
		       sb.append("return newText;\n");
		  sb.append("}\n");

		   // Entry point: walks down from document.body.
		   sb.append("function highlight(query)\n");
		  sb.append("{\n");
		  sb.append("var root = document.body;\n");
		   sb.append("processNode(root, query);\n");
		  sb.append("}\n");

			preamble = sb.toString();
		}

		StringBuffer sb = new StringBuffer();

		// escape the query so it stays inside the JavaScript string literal
		String escapedQuery = String.valueOf(query).replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		// A null query becomes the text "null" through String.valueOf, so the search is for that
		// word; an empty query matches at index 0 of every text node and wraps an empty keyword.
		sb.append("highlight('"+ escapedQuery +"')\n");

		jsquery = sb.toString();

	}

	/**
	 * Per-instance call text; the preamble is shared.
	 */
	String jsquery;
	static String preamble ;


	/**
	 * Puts the preamble first so highlight is defined before the appended call runs.
	 */
	String getQuery(){
		return preamble+jsquery;
	}
}
