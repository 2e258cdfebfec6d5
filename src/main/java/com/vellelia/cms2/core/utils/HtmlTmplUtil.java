/*
 * Splits an HTML template into slices at its title element and at its area and block marker tags,
 * and can join such slices back into template text. Each slice holds the tag and code found just
 * before it plus the HTML that follows. The list therefore always has one more slice than the
 * number of markers found. The class also builds a standalone block delivery from a block code
 * with a query string, numbering those deliveries per page context, and adds page-derived CSS
 * classes to a body tag.
 */
package com.vellelia.cms2.core.utils;

import com.vellelia.cms2.basetools.str.StringHelper;
import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.reader.BlockReader;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Page;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Html模板解析工具类
 */
public class HtmlTmplUtil {
	/**
	 * The three patterns match the title element and self-closing tags that carry the area or
	 * block attribute; group 1 captures the title text or the attribute value. Without DOTALL, '.'
	 * stops at line breaks, so each match stays within one line.
	 */
	private static final String REGEX_TITLE = "\\<title\\>(.*)\\<\\/title\\>";

	private static final String REGEX_AREA = "\\<.*\\S+\\s+yigo\\-cms\\:area\\=\\\"(\\S+)\\\".*\\/>";

	private static final String REGEX_BLOCK = "\\<.*\\S+\\s+yigo\\-cms\\:block\\=\\\"(\\S+)\\\".*\\/>";

	private static final String KEY_INDEPENDENT_BLOCK_SEQ = HtmlTmplUtil.class.getName()
			+ "_INDEPENDENT_BLOCK_SEQ";

	/**
	 * 渲染结果回填时，应对独立的Block，需要重新构造一个还原对象，Sequence以此为前缀
	 */
	public static final String RAW_BLOCK_DELIVERY_SEQUENCE = "RAW_";

	/**
	 * 将模板文件解析成 {@link HtmlTmpl.Slice}
	 * 
	 * @param html
	 *            String，模板文件
	 * @return List&lt;Slice&gt;，解析到的片段信息
	 */
	public static final List<HtmlTmpl.Slice> analyzeHtml(String html) {
		// Example: text 'A', then a title with 'T', then 'B', then an area tag whose value is 'm',
		// then 'C' gives three slices. The first has no tag and follow text 'A', the second is a
		// title with code 'T' and follow 'B', and the last is an area with code 'm' and follow
		// 'C'.
		List<HtmlTmpl.Slice> result = new ArrayList<HtmlTmpl.Slice>();

		// 利用正则表达式查找标题、区域和Block标签
		Pattern pattern = Pattern.compile(
				"(" + REGEX_TITLE + "|" + REGEX_AREA + "|" + REGEX_BLOCK + ")",
				Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(html);
		// 最后切出来的段数总比查找的次数大1
		String preTagText = null;
		String followText = null;
		int begin = 0;
		while (m.find()) {
			int tagStart = m.start();
			int tagEnd = m.end();
			followText = html.substring(begin, tagStart);
			HtmlTmpl.Slice sl = new HtmlTmpl.Slice();
			// Each slice pairs the previous match with the text up to the current one. On the
			// first pass preTagText is null, so the leading slice gets no tag or code.
			String tag = _getTag(preTagText);
			sl.setTag(tag);
			sl.setCode(_getCode(preTagText, tag));
			sl.setFollowHtml(followText);
			result.add(sl);

			preTagText = m.group(0);
			begin = tagEnd;
		}
		// The text after the last match, or the whole input when nothing matched, becomes the
		// final slice, tagged with the last match.
		followText = html.substring(begin);
		HtmlTmpl.Slice sl = new HtmlTmpl.Slice();
		String tag = _getTag(preTagText);
		sl.setTag(tag);
		sl.setCode(_getCode(preTagText, tag));
		sl.setFollowHtml(followText);
		result.add(sl);

		return result;
	}

	/**
	 * Runs the pattern for the given tag again on the original text, case-insensitively, so the
	 * captured code keeps its case. A null or unknown tag yields null.
	 */
	private static final String _getCode(String tagStr, String tag) {
		if (null == tagStr) {
			return null;
		}

		Pattern p = null;
		if ("yigo-cms:title".equalsIgnoreCase(tag)) {
			p = Pattern.compile(REGEX_TITLE, Pattern.CASE_INSENSITIVE);
		} else if ("yigo-cms:area".equalsIgnoreCase(tag)) {
			p = Pattern.compile(REGEX_AREA, Pattern.CASE_INSENSITIVE);
		} else if ("yigo-cms:block".equalsIgnoreCase(tag)) {
			p = Pattern.compile(REGEX_BLOCK, Pattern.CASE_INSENSITIVE);
		}

		if (null == p) {
			return null;
		}

		Matcher m = p.matcher(tagStr);
		if (m.find()) {
			return m.group(1);
		}

		return null;
	}

	private static final String _getTag(String tagStr) {
		if (null == tagStr) {
			return null;
		}

		if (tagStr.toLowerCase().matches(REGEX_TITLE)) {
			return "yigo-cms:title";
		} else if (tagStr.toLowerCase().matches(REGEX_AREA)) {
			return "yigo-cms:area";
		} else if (tagStr.toLowerCase().matches(REGEX_BLOCK)) {
			return "yigo-cms:block";
		}

		return null;
	}

	/**
	 * 通过配置的模板个件，反向重构模板file内容
	 * 
	 * @param slices
	 *            List&lt;Slice&gt;: a sorted collection of slice
	 * @return 当前模板文件内容
	 */
	public static final String restituteTmplHtml(List<HtmlTmpl.Slice> slices) {
		// Area and block markers are rebuilt as self-closing div tags with only the marker
		// attribute. The original element name and any other attributes are not reproduced. Slices
		// with a null or unknown tag add only their follow HTML.
		StringBuffer buf = new StringBuffer();

		for (HtmlTmpl.Slice s : slices) {
			String tag = s.getTag();
			if (null != tag) {
				if (tag.equalsIgnoreCase("yigo-cms:title")) {
					buf.append("<title>").append(s.getCode()).append("</title>");
				} else if (tag.equalsIgnoreCase("yigo-cms:area")) {
					buf.append("<div yigo-cms:area=\"").append(s.getCode()).append("\"/>");
				} else if (tag.equalsIgnoreCase("yigo-cms:block")) {
					buf.append("<div yigo-cms:block=\"").append(s.getCode()).append("\"/>");
				}
			}
			buf.append(s.getFollowHtml());
		}

		return buf.toString();
	}

	/**
	 * 独立的Block Delivery
	 * 
	 * @param blockWithUrl
	 * @param reader
	 * @param pageContext
	 * @return
	 */
	public static final Page.Delivery createDeliveryFromBlockSlice(String blockWithUrl, BlockReader reader,
			CmsPageContext pageContext) {

		BlockSliceAnalyzeResult ar = analyzeBlockSlice(blockWithUrl);

		// An unknown block code stops the build with a RuntimeException that names the code.
		Block block = reader.getBlockByCode(ar.blockCode, pageContext);
		if (null == block) {
			throw new RuntimeException("Block [" + ar.blockCode + "] not found!");
		}

		// The counter is kept in the page context, so deliveries made for one page get the
		// sequences RAW_1, RAW_2, RAW_3 and so on.
		Integer seq = (Integer) pageContext.getAttribute(KEY_INDEPENDENT_BLOCK_SEQ);
		if (null == seq) {
			seq = 0;
		}
		seq++;
		pageContext.setAttribute(KEY_INDEPENDENT_BLOCK_SEQ, seq);

		Page.Delivery d = new Page.Delivery();
		d.setName(blockWithUrl);
		d.setAreaCode("independent");
		d.setSequence(RAW_BLOCK_DELIVERY_SEQUENCE + seq);
		d.setBlock(block);
		d.setParameters(ar.parameters);
		List<Page.DeliveryOption> opts = new ArrayList<Page.DeliveryOption>();
		opts.add(Page.DeliveryOption.PureRaw);
		d.setOptions(opts);

		return d;
	}

	public static class BlockSliceAnalyzeResult {
		private String blockCode;
		private String queryString;
		private Map<String, String> parameters = new HashMap<>();

		/**
		 * 返回BlockCode
		 * 
		 * @return String，BlockCode
		 */
		public String getBlockCode() {
			return blockCode;
		}

		/**
		 * 返回查询参数字符串
		 * 
		 * @return String，查询参数字符串
		 */
		public String getQueryString() {
			return queryString;
		}

		/**
		 * 返回查询参数对象
		 * 
		 * @return Map&lt;String, String&gt;， 查询参数
		 */
		public Map<String, String> getParameters() {
			return parameters;
		}

		/**
		 * 由BlockCode和查询参数字符串重新拼接出带参数的Block地址
		 */
		public String buildBlockWithUrl() {
			if (StringUtils.isBlank(this.queryString)) {
				return this.blockCode;
			}
			return this.blockCode + "?" + this.queryString;

		}

		/**
		 * 设置BlockCode
		 * 
		 * @param blockCode
		 *            String，BlockCode
		 */
		public void setBlockCode(String blockCode) {
			this.blockCode = blockCode;
		}

	}

	/**
	 * Splits at '?' into block code and query, then decodes each '&'-separated pair as UTF-8. For
	 * 'list?a=1&b=x%20y' the code is 'list', queryString stays 'a=1&b=x%20y', and the parameters
	 * become a=1 and b='x y'. A key without '=' maps to an empty string, and a later duplicate key
	 * replaces an earlier one. Text after a second '?' or a second '=' is dropped. A trailing '?'
	 * with nothing after it leaves queryString null.
	 */
	public static final BlockSliceAnalyzeResult analyzeBlockSlice(String blockWithUrl) {
		BlockSliceAnalyzeResult result = new BlockSliceAnalyzeResult();

		try {
			String[] urlParts = blockWithUrl.split("\\?");
			result.blockCode = urlParts[0];

			if (urlParts.length > 1) {
				String query = urlParts[1];
				result.queryString = query;
				String[] params = query.split("&");
				for (int i = 0; i < params.length; i++) {
					String param = params[i];
					String[] pair = param.split("=");
					String key = URLDecoder.decode(pair[0], "UTF-8");

					String value = "";
					if (pair.length > 1) {
						value = URLDecoder.decode(pair[1], "UTF-8");
					}

					result.parameters.put(key, value);
				}
			}

			return result;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 业务类，处理body为模板的页面加载问题
	 * 
	 * @param followHtml
	 * @param pageCode
	 * @return
	 * @throws Exception
	 */
	public static String dealBodyClass(String followHtml, String pageCode) throws Exception {

		// Matching runs on a lower-cased copy, but edits are made to the original text at the same
		// offsets. For pageCode 'site.news.detail' the last segment is 'detail'. A body with
		// class="main" gets the normalized code and 'detail' appended to that class value. A body
		// without a class attribute gets a new class attribute inserted right after '<body'. Text
		// with no '<body' is returned unchanged.
		String tempfollowHtml = followHtml.toLowerCase();
		// A page code without a dot gives lastIndexOf -1, so the whole code is used as the last
		// segment.
		String lastCls = pageCode.substring(pageCode.lastIndexOf(".") + 1);
		String bodyCls = StringHelper.normalizeCSSIdAndClass(pageCode);
		Pattern p = Pattern.compile("[\\s\\S]*(<body)[\\s\\S]*>[\\s\\S]*");
		Matcher mbody = p.matcher(tempfollowHtml);
		if (mbody.matches()) {
			String modelclass = "[\\s\\S]*<body(\\s+|\\s[^>]*\\s)class\\s*=\\s*[\"']([^>]*?)[\"'][\\s\\S]*>[\\s\\S]*";
			Pattern pclass = Pattern.compile(modelclass);
			Matcher mclass = pclass.matcher(tempfollowHtml);
			if (mclass.matches()) {
				// The class value is the last capturing group, because the first group covers only
				// the whitespace before 'class'.
				int lastGrp = mclass.groupCount();
				String classValue = followHtml.substring(mclass.start(lastGrp), mclass.end(lastGrp));
				classValue += " " + bodyCls + " " + lastCls;
				followHtml = followHtml.substring(0, mclass.start(lastGrp)) + classValue
						+ followHtml.substring(mclass.end(lastGrp), followHtml.length());
			} else {
				String classKeyValue = " class=\"" + bodyCls + " " + lastCls + "\"";
				followHtml = followHtml.substring(0, mbody.end(1)) + classKeyValue
						+ followHtml.substring(mbody.end(1), followHtml.length());
			}
		}
		return followHtml;

	}
}
