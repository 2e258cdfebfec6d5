/*
 * Resolves a request URL against a list of registered reader URLs and pulls REST arguments out of
 * the part that follows the match. The constructor only normalizes its inputs. The first call to
 * any getter runs init once: it strips the prefix, sorts the reader list in place (longest
 * canonical URL first), picks the matching reader, and splits the leftover argument string into an
 * array and a key-to-values map. Results are cached in fields, so later changes to the reader list
 * are not seen. The static getEquivalentUrl and getFormalUrl work on a normalized URL without
 * instance state.
 */
package com.vellelia.cms2.core.ctx.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

/**
 * RESTful辅助类
 */
public class RESTfulArgsHelper {

    /**
     * 格式化url参数
     * 
     * @param url
     * @return
     */
    private static String formalUrl(String url) {
        Assert.notNull(url, "url 参数不能为空");
        String temp = url;
        // Adds a leading slash and drops at most one trailing slash, so "news/" becomes "/news"
        // and the root "/" becomes the empty string.
        if (!temp.startsWith("/"))
            temp = "/" + temp;
        if (temp.endsWith("/"))
            temp = temp.substring(0, temp.length() - 1);
        return temp;
    }

    /**
     * 格式化 prefix 参数
     */
    private static String formalPrefix(String prefix) {
        Assert.notNull(prefix, "prefix 参数不能为空");
        String temp = prefix;
        // Same rule as formalUrl: "cms/" gives "/cms", while both "" and "/" give "", which init
        // and getEquivalentUrl then treat as having no prefix to strip.
        if (!temp.startsWith("/"))
            temp = "/" + temp;
        if (temp.endsWith("/"))
            temp = temp.substring(0, temp.length() - 1);
        return temp;
    }

    /**
     * 格式化 suffix 参数
     */
    private static String formalSuffix(String suffix) {
        Assert.notNull(suffix, "suffix 参数不能为空");
        String temp = suffix;
        // Only a missing leading dot is added, so "html" becomes ".html" and an empty suffix
        // becomes ".".
        if (!temp.startsWith("."))
            temp = "." + temp;
        return temp;
    }

    private String url;
    /**
     * Kept by reference, and init sorts this same list, so the caller's list order changes after
     * the first getter call.
     */
    private List<String> readerUrls;
    private String prefix;
    private String suffix;

    /**
     * 构造辅助类
     * 
     * @param url
     * @param readerUrls
     * @param prefix
     * @param suffix
     */
    public RESTfulArgsHelper(String url, List<String> readerUrls, String prefix, String suffix) {
        super();
        this.readerUrls = readerUrls;
        this.url = formalUrl(url);
        this.prefix = formalPrefix(prefix);
        this.suffix = formalSuffix(suffix);
    }

    private String url4Reader;
    private String[] restArgs;
    private Map<String, String[]> restArgsMap;
    /**
     * Guards the three getters so init runs only once; the first getter call computes all three
     * results together.
     */
    private boolean isinit = false;

    /**
     * 初始化内部状态
     */
    private void init() {
        String reqUrl = null;
        // The prefix is stripped only when a slash follows it: with prefix "/cms", "/cms/news/5"
        // gives "/news/5" but "/cmsx/a" is kept whole.
        if (url.startsWith(prefix + "/")) {
            reqUrl = url.substring(prefix.length(), url.length());
        } else {
            reqUrl = url;
        }
        // Sorting must come before matching, because calcUrl4Reader returns the first hit and
        // longer reader URLs have to be tried before their shorter parents.
        sortList(readerUrls);
        url4Reader = calcUrl4Reader(reqUrl, readerUrls, suffix);
        if (null == url4Reader) {
            // 没能找到页面，全部参数置空（页面报错）
            restArgs = new String[0];
            restArgsMap = new HashMap<String, String[]>();
        } else {
            // 先计算参数串，然后分别转换为数组和Map结构
            String args = calcRestArgs(reqUrl, url4Reader, suffix);
            restArgsMap = calcRestArgsMap(args);
            restArgs = calcRestArgsArray(args);
        }
        isinit = true;
    }

    /**
     * 返回注册READER的URL表达式 - 当返回值为null时表示无对应READER
     * 
     * @return
     */
    public String getUrl4Reader() {
        if (!isinit)
            init();
        return url4Reader;
    }

    /**
     * 返回REST参数（数组）
     * 
     * @return
     */
    public String[] getRestArgs() {
        if (!isinit)
            init();
        return restArgs;
    }

    /**
     * 返回REST参数（Key-Value）
     * 
     * @return
     */
    public Map<String, String[]> getRestArgsMap() {
        if (!isinit)
            init();
        return restArgsMap;
    }

    /**
     * 去除<code>url4reader</code>中影响匹配的元素<br>
     * 类似的效果：<code>return url4reader.replaceAll(".[0-9]+(_[0-9]+)?\\.[A-Za-z_]+\\/?$|\\/$", "")</code>
     * 
     * @param reqUrl
     * @param suffix
     * @return
     */
    private static String getCanonicalReaderUrl(String reqUrl, String suffix) {
        String tempUrl = null;
        // Drops one trailing slash and then, if the suffix occurs, cuts at the first dot rather
        // than at the suffix: "/news.html" with ".html" gives "/news", and "/news/" gives "/news".
        if (reqUrl.endsWith("/")) {
            tempUrl = reqUrl.substring(0, reqUrl.length() - 1);
        } else {
            tempUrl = reqUrl;
        }
        if (tempUrl.contains(suffix)) {
            return tempUrl.subSequence(0, tempUrl.indexOf(".")).toString();
        } else {
            return tempUrl;
        }
    }

    /**
     * 计算对应READER对应的URL表达式
     * 
     * @param reqUrl
     * @param readerUrls
     * @return
     */
    protected static String calcUrl4Reader(String reqUrl, List<String> readerUrls, String suffix) {
        // There are two modes. A URL carrying the suffix must exactly equal a reader's canonical
        // URL in the part before the suffix; a URL without the suffix matches by path prefix.
        if (reqUrl.contains(suffix)) {
            // For example, "/news.html/5" gives "/news", which matches a reader registered as
            // "/news.html" or "/news".
            String subUrl = reqUrl.substring(0, reqUrl.indexOf(suffix));
            for (String readerUrl : readerUrls) {
                String canonicalUrl = getCanonicalReaderUrl(readerUrl, suffix);
                if (subUrl.equals(canonicalUrl))
                    return readerUrl;
            }
        } else {
            String temp = reqUrl;
            // The added slash makes "/news" match reader "/news", while "/newsx/1" does not, since
            // "/newsx/1/" does not start with "/news/".
            if (!temp.endsWith("/")) {
                temp = temp + "/";
            }
            for (String readerUrl : readerUrls) {
                String canonicalUrl = getCanonicalReaderUrl(readerUrl, suffix);
                // Because the list is sorted longest first, "/news/list/2" picks "/news/list" over
                // "/news" when both are registered.
                if (temp.startsWith(canonicalUrl + "/")) {
                    return readerUrl;
                }
            }
        }
        // 是否应该抛出异常或者返回默认READER?
        return null;
    }

    /**
     * 计算参数部分的字符串
     * 
     * @param reqUrl
     * @param url4reader
     * @param suffix
     * @return
     */
    protected static String calcRestArgs(String reqUrl, String url4reader, String suffix) {
        // FIXME 这里的实现方法需要优化
        if (reqUrl.contains(suffix)) {
            // Takes everything after the first suffix, so "/news.html/5/a" gives "/5/a".
            return reqUrl.substring(reqUrl.indexOf(suffix) + suffix.length(), reqUrl.length());
        } else {
            String canonicalUrl = getCanonicalReaderUrl(url4reader, suffix);
            // The leading canonical URL is cut off: "/news/5" with reader "/news" gives "/5".
            return reqUrl.substring(canonicalUrl.length());
        }
    }

    /**
     * 计算 RestArgs 参数的 String []形式
     * 
     * @param args
     * @return
     */
    protected String[] calcRestArgsArray(String args) {
        // Only the first slash is removed before splitting, and String.split drops trailing empty
        // parts, so "/5/a/" gives ["5","a"] and "" gives an empty array.
        String dealarg = args.replaceFirst("/", "");
        if (!"".equals(dealarg)) {
            return dealarg.split("/");
        } else {
            return new String[0];
        }
    }

    /**
     * 计算RESTful参数的 Map形式
     * 
     * @param args
     * @return
     */
    protected static Map<String, String[]> calcRestArgsMap(String args) {
        // 所有参数的容器
        Map<String, String[]> restArgsMap = new HashMap<String, String[]>();
        // 传入的参数
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        // 默认的ID和Body
        List<String> tempID = new ArrayList<String>();
        // The default body is the whole argument string, leading slash included; it stays empty
        // when there are no arguments.
        List<String> tempbody = new ArrayList<String>();
        if (!"".equals(args)) {
            tempbody.add(args);
        }
        String dealarg = args.replaceFirst("/", "");
        // 如果参数标准
        if (!"".equals(dealarg)) {
            // 开始分析
            String[] arg = dealarg.split("/");
            int i = 0;
            // 判断前一个是不是ID？
            Pattern p = Pattern.compile("[0-9]*");
            Matcher isNum = p.matcher(arg[0]);
            // 如果符合条件，作为ID放进去
            if (isNum.matches()) {
                tempID.add(arg[0]);
                i++;
            }

            // 先确定/分隔符分出的key-value值（当前位为key，下一位是其value）
            for (; i < arg.length; i = i + 2) {

                // 如果map里没有，新建
                if (!map.containsKey(arg[i])) {
                    // After an optional leading ID, segments pair up as key then value:
                    // "/12/page/3/sort" gives ID ["12"], page ["3"], and sort [null], because the
                    // last key has no value.
                    List<String> temp = new ArrayList<String>();
                    // 看看有没有下一项？
                    if (i + 1 < arg.length) {
                        temp.add(arg[i + 1]);
                    } else {
                        // 如果没有下一项，置空
                        temp.add(null);
                    }
                    map.put(arg[i], temp);
                } else {
                    // 如果已经有了，把值加进去
                    List<String> addtemp = map.get(arg[i]);
                    // 看看有没有下一项？
                    if (i + 1 < arg.length) {
                        // Repeated keys collect their values in order, so "/a/1/a/2" gives a
                        // ["1","2"].
                        addtemp.add(arg[i + 1]);
                    } else {
                        // 如果没有下一项，置空
                        addtemp.add(null);
                    }
                    map.put(arg[i], addtemp);
                }
            }

            // 再确认空格-value值
            for (String s : arg) {
                // A second pass over every segment, including ones already used as keys or values,
                // splits at the first space: "q abc" adds "abc" to q, and "q " adds null.
                if (s.contains(" ")) {
                    String key = s.substring(0, s.indexOf(" "));
                    String value = s.substring(s.indexOf(" ") + 1, s.length());
                    // 如果有这个key，直接放进去
                    if (map.containsKey(key)) {
                        List<String> addtemp = map.get(key);
                        if (!"".equals(value)) {
                            addtemp.add(value);
                        } else {
                            addtemp.add(null);
                        }
                        map.put(key, addtemp);
                    } else {
                        // 没有，加进去
                        List<String> temp = new ArrayList<String>();
                        if (!"".equals(value)) {
                            temp.add(value);
                        } else {
                            temp.add(null);
                        }
                        map.put(key, temp);
                    }
                }
            }
        }

        // 处理body里null值。一旦有正常值，正常值优先
        if (map.containsKey("body")) {
            List<String> list = map.get("body");
            // A body key from the URL replaces the default only if it holds a non-null value.
            // Otherwise the put below overwrites it, so "/body" alone still yields ["/body"].
            if (isValidArray(list)) {
                tempbody.clear();
                tempbody = list;
            }
        }
        map.put("body", tempbody);

        // 处理ID里null值。一旦有正常值，正常值优先
        if (map.containsKey("ID")) {
            List<String> list = map.get("ID");
            // ID follows the same rule, so "/7/ID/9" gives ID ["9"], not ["7"].
            if (isValidArray(list)) {
                tempID.clear();
                tempID = list;
            }
        }
        map.put("ID", tempID);

        // 集合转数组后放进去
        for (String key : map.keySet()) {
            // Passing a zero-length String[] lets toArray return a String[] sized to the list. The
            // body and ID keys are always present, though they may be empty.
            String[] result = {};
            restArgsMap.put(key, map.get(key).toArray(result));
        }

        return restArgsMap;
    }

    /**
     * 按规范化后URL长度对集合进行倒序排列
     * 
     * @param list
     */
    private void sortList(List<String> list) {
        // Orders by canonical length only, longest first. Collections.sort is stable, so equal
        // lengths keep their given order. The comparator reads the instance suffix, which is why
        // this method is not static.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = getCanonicalReaderUrl((String) o1, suffix);
                String s2 = getCanonicalReaderUrl((String) o2, suffix);

                int o1length = s1.length();
                int o2length = s2.length();

                // 正常的判断，比较字符串长度
                return o1length > o2length ? -1 : o1length < o2length ? 1 : 0;
            }
        });
    }

    /**
     * 判断是否为“有意义”的数组，即包括一个非null值以上//返回Array中是否包含非空值,即是否为空数组
     * 
     * @param list
     * @return
     */
    private static boolean isValidArray(List<String> list) {
        // Returns true as soon as one element is non-null; empty or all-null lists give false.
        if (list.isEmpty())
            return false;
        for (String s : list)
            if (null != s)
                return true;
        return false;
    }

    /**
     * 计算URL的等效表达式，有后缀即去除，无后缀即补充
     * 
     * @param url
     * @param prefix
     * @param suffix
     * @return
     */
    public static String getEquivalentUrl(String url, String prefix, String suffix) {
        url = formalUrl(url);
        prefix = formalPrefix(prefix);
        suffix = formalSuffix(suffix);
        // URLs passed here must not already carry the prefix; a root prefix ("" or "/") has none
        // to carry.
        if (!"".equals(prefix) && url.startsWith(prefix + "/")) {
            throw new IllegalArgumentException("URL [" + url + "] 无效: 不能包含 前缀[" + prefix + "]");
        }
        String equUrl;
        // Toggles the suffix: with prefix "cms" and suffix "html", "news.html" gives "/news" and
        // "news/" gives "/news.html".
        if (url.endsWith(suffix)) {
            equUrl = url.substring(0, url.length() - suffix.length());
        } else {
            equUrl = url + suffix;
        }
        return equUrl;
    }

    /**
     * 获得URL的标准表达式，注意既不去除前缀又不去除后缀<br>
     * (即:含后缀 -> 含后缀; 不含后缀 -> 不含后缀)
     * 
     * @param url
     * @param prefix
     * @param suffix
     * @return
     */
    public static String getFormalUrl(String url, String prefix, String suffix) {
        // Toggling twice returns the normalized URL with its suffix state kept: "news.html/" goes
        // to "/news" and then back to "/news.html".
        String tmp = getEquivalentUrl(url, prefix, suffix);
        tmp = getEquivalentUrl(tmp, prefix, suffix); // 两次等效即为标准
        return tmp;
    }
}
