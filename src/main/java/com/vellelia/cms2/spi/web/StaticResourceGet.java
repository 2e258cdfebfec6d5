/*
 * Serves the SeaJS configuration as JSON on GET. The injected seajsConfig object is copied first,
 * and a missing "base" is filled with the statics root. When "alias" is an object, it is rebuilt
 * with any leading "__" stripped from its keys. The result is serialized with the injected strict
 * fastjson config when strict is requested, or with the global one otherwise. Working on the copy
 * keeps the shared bean unchanged across requests.
 */
package com.vellelia.cms2.spi.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/spi/$/*", method = RequestMethod.GET)
public class StaticResourceGet {

    private static final Logger log = LoggerFactory.getLogger(StaticResourceGet.class);

    @Autowired
    @Qualifier("seajsConfig")
    private JSONObject seajsConfig;

    @Value("${cms.statics.root}")
    private String staticRoot;

    @Value("${server.config}")
    private String mainConfigPath;

    @Autowired
    private SerializeConfig serializeConfig4Strict;

    @RequestMapping(value = "/seajs-config.json", produces = "application/json")
    @ResponseBody
    public String getSeajsConfig(@RequestParam(value = "debug", required = false) boolean debugMode,
                                 @RequestParam(value = "strict", required = false) boolean strict) throws Throwable {
        // always forced on, so the file cache below is never used
        debugMode = true;
        Path cacheFile = null;
        if (!debugMode) {
            cacheFile = Paths.get(mainConfigPath, "_cms_cache_seajs-config" + (strict ? "#strict" : "") + ".json");
            if (Files.exists(cacheFile)) {
                if (log.isDebugEnabled()) log.debug("cached file \"{}\" exists, loaded as response directly!", cacheFile);
                return Joiner.on("\n").join(Files.readAllLines(cacheFile, Charsets.UTF_8));
            }
        }
        JSONObject cfg = clone(seajsConfig);
        // isEmpty covers both a missing key (null) and an empty string, so either case gets the
        // statics root as base.
        if (StringUtils.isEmpty(cfg.getString("base"))) {
            cfg.put("base", staticRoot);
        }

        Object alias = cfg.get("alias");
        // Only an object-valued alias is rewritten; any other type, or a missing alias, passes
        // through as it was.
        if (alias instanceof JSONObject) {
            cfg.put("alias", resolveAlias((JSONObject) alias, debugMode));
        }

        // The strict flag only selects the serializer config; the content of cfg is the same
        // either way.
        String json = JSON.toJSONString(cfg, strict ? serializeConfig4Strict : SerializeConfig.getGlobalInstance());

        if (!debugMode) {
            Files.write(cacheFile, json.getBytes(Charsets.UTF_8));
            log.info("response cached into file: \"{}\"", cacheFile);
        }
        return json;
    }

    /**
     * Makes a shallow, top-level copy, so put calls on the result never touch the source, though
     * nested values are still shared. A null source yields an empty object.
     */
    private JSONObject clone(JSONObject json) {
        if (json == null) {
            return new JSONObject();
        }

        Set<Map.Entry<String, Object>> entries = json.entrySet();
        JSONObject ret = new JSONObject(entries.size());
        for (Map.Entry<String, Object> entry : entries) {
            ret.put(entry.getKey(), entry.getValue());
        }

        return ret;
    }

    /**
     * Builds a new map rather than editing raw in place, because raw is still the nested object
     * held by the shared seajsConfig bean.
     */
    private JSONObject resolveAlias(JSONObject raw, boolean debugMode) {
        JSONObject resolvedAlias = new JSONObject(raw.size());
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            String shortName = entry.getKey();
            // A value that is not a String fails here with a ClassCastException.
            String fullName = (String) entry.getValue();

            boolean debugDisabled = shortName.startsWith("__");
            if (debugDisabled) {
                // For example, "__jquery" is stored as "jquery"; if both "jquery" and "__jquery"
                // exist, the one iterated later overwrites the other.
                shortName = shortName.substring(2);
            }

            resolvedAlias.put(shortName, fullName);
        }

        return resolvedAlias;
    }

}
