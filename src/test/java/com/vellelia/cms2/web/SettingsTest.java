/*
 * Tests that drive the app through request paths and script files to check how settings are
 * combined and served. The checks cover the seajs config, the frontend folder listing, the
 * variables an action script can read, the context real path, global model attributes, and a
 * site's override of a built-in cms: page. Several tests change shared state: the SerializeConfig
 * bean, the globalModelAttributes map, or files and folders under SITE and EXTRA. Each undoes its
 * change in a finally block, so later tests still see the original setup.
 */
package com.vellelia.cms2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.MapSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.vellelia.cms2.web.support.CommonModelAttributesConfigurer;
import com.vellelia.cms2.web.util.ServletContextProperties;
import com.vellelia.cms2.web.view.TextView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.servlet.ModelAndView;

/** The settings as the app joins them: reducers, placeholders, the SPI endpoints, cms: resources. */
public class SettingsTest extends CmsTestSupport {

    @Test
    public void seajsConfigIsServedFromTheSettings() throws Exception {
        // The base and alias values are expected to come from the settings; the alias map is
        // compared as parsed JSON, so key order does not matter.
        JSONObject cfg = JSON.parseObject(body("/spi/$/seajs-config.json"));
        assertEquals("/statics", cfg.getString("base"));
        assertEquals(JSON.parseObject("{\"tabber\":\"tabber/tabber.js\",\"jquery\":\"jquery/jquery.js\"}"), cfg.getJSONObject("alias"));

        // Swapping the JSONObject serializer on the context's own SerializeConfig bean proves that
        // a strict=true request is written with that bean. The whole body then becomes the quoted
        // word strict.
        SerializeConfig strict = wac.getBean(SerializeConfig.class);
        strict.put(JSONObject.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
                serializer.write("strict");
            }
        });
        try {
            assertEquals("\"strict\"", body("/spi/$/seajs-config.json?strict=true"));
        } finally {
            // JSONObject is a Map, so putting MapSerializer back restores normal output for the
            // tests that follow.
            strict.put(JSONObject.class, MapSerializer.instance);
        }
    }

    @Test
    public void frontendFoldersBesideTheSettingsFilesAreListed() throws Exception {
        // Before the folders exist, the listing is an empty JSON array.
        assertEquals("[]", body("/spi/routine/path/frontend"));
        // There is one folder beside each settings location, and the expected list keeps SITE
        // before EXTRA.
        File[] dirs = { new File(SITE, "frontends"), new File(EXTRA, "frontends") };
        try {
            for (File d : dirs) {
                d.mkdirs();
            }
            assertEquals(JSON.toJSONString(Arrays.asList(dirs[0].getPath(), dirs[1].getPath())), body("/spi/routine/path/frontend"));
        } finally {
            for (File d : dirs) {
                FileUtils.deleteDirectory(d);
            }
        }
    }

    @Test
    public void formulasSeeTheReducedSettings() throws Exception {
        write("actions/test/settings.json", "{\"actionUrl\":\"/t/settings\"}");
        // The script keeps the JSON viewer and copies four variables into the response data. This
        // lets the test see the reduced settings as a script sees them.
        write("actions/test/settings.script", "{ctx.setViewer('json'), ctx.setData('sites', ctx.getVar('cms.site.paths')),"
                + " ctx.setData('extra', ctx.getVar('extra.greeting')), ctx.setData('urls', ctx.getVar('cms.site.urls')),"
                + " ctx.setData('realPath', ctx.getVar('contextRealPath'))}");
        JSONObject vars = JSON.parseObject(body("/t/settings.action"));
        // Each site path is expected with a trailing slash, and its URL form adds a file: prefix.
        // For example, a SITE of target/site gives target/site/ and file:target/site/.
        assertEquals(SITE.getPath() + "/", vars.getString("sites"));
        assertEquals("file:" + SITE.getPath() + "/", vars.getString("urls"));
        assertEquals("hi", vars.getString("extra"));
        assertEquals(new File("src/main/webapp").getAbsolutePath(), vars.getString("realPath"));
    }

    @Test
    public void theRealPathIsTheWebappRootUnderAContextPath() throws Exception {
        MockServletContext sc = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        // A context path of /app must not change contextRealPath, which stays the absolute webapp
        // folder.
        sc.setContextPath("/app");
        ServletContextProperties props = new ServletContextProperties();
        props.setServletContext(sc);
        assertEquals(new File("src/main/webapp").getAbsolutePath(), props.getObject().getProperty("contextRealPath"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void globalModelAttributesReachViewsAndFormulas() throws Exception {
        write("actions/test/globals.json", "{\"actionUrl\":\"/t/globals\"}");
        // The JSON viewer stays only when the script sees site equal to demo; otherwise it
        // switches to text. A JSON body therefore shows the attribute reached the script.
        write("actions/test/globals.script", "{ctx.setViewer('json'), ctx.getVar('site') == 'demo' ? null : ctx.setViewer('text')}");
        Map<String, Object> globals = wac.getBean("globalModelAttributes", Map.class);
        globals.put("site", "demo");
        try {
            // The view's model holds only the global attribute, serialized as JSON.
            assertEquals("{\"site\":\"demo\"}", body("/t/globals.action"));
        } finally {
            globals.remove("site");
        }
    }

    @Test
    public void aViewObjectGetsTheGlobalAttributesWhenRedirectsAreSkipped() throws Exception {
        CommonModelAttributesConfigurer configurer = new CommonModelAttributesConfigurer();
        // Even with redirects excluded, a ModelAndView that holds a View object rather than a view
        // name still receives the additional attributes.
        configurer.setDisableExposeOnRedirect(true);
        configurer.setAdditionalAttributes(Collections.<String, Object>singletonMap("site", "demo"));
        ModelAndView mav = new ModelAndView(new TextView());
        configurer.postHandle(new MockHttpServletRequest(), new MockHttpServletResponse(), null, mav);
        assertEquals("demo", mav.getModel().get("site"));
    }

    @Test
    public void cmsResourceOfTheSiteWinsOverTheBuiltInOne() throws Exception {
        assertTrue(body("/p/cms/designer/pages").contains("<title>Designer: Pages</title>"));
        // The site's own designer/editor.html replaces the built-in template, and its placeholder
        // renders as pages for this path.
        File own = write("designer/editor.html", "<html><head><title>t</title></head><body>site editor of $this.page.attributes.model</body></html>");
        try {
            assertTrue(body("/p/cms/designer/pages").contains("site editor of pages"));
        } finally {
            // Removing the file lets the built-in page win again for the other tests.
            FileUtils.forceDelete(own);
        }
    }
}
