package com.vellelia.cms2.basetools.str;

/**
 * 字符串工具
 */
public class StringHelper
{
	/**
	 * Replaces every character that a CSS identifier may not hold with '_', e.g. "site.home"
	 * gives "site_home".
	 */
	public static String normalizeCSSIdAndClass(String s)
	{
		return s.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/**
	 * Joins the parts with exactly one separator between two of them, e.g. ("/", "/a/", "/b")
	 * gives "/a/b". Null parts are skipped.
	 */
	public static String smartJoin(String separator, String... parts)
	{
		StringBuilder buf = new StringBuilder();
		for (String part : parts)
		{
			if (null == part)
				continue;
			if (buf.length() > 0)
			{
				boolean left = buf.toString().endsWith(separator);
				boolean right = part.startsWith(separator);
				if (left && right)
					part = part.substring(separator.length());
				else if (!left && !right)
					buf.append(separator);
			}
			buf.append(part);
		}
		return buf.toString();
	}
}
