/*
 * Base of the web tests. Its static block makes a fresh copy of the sample site and sets the boot
 * system properties. It runs when the class is first initialised, before the runner injects wac
 * and so before the root and servlet XML contexts are loaded. Each test then gets a new MockMvc
 * with an ACLFilter in front, and write() adds model files to the copied site during the run.
 */
package com.vellelia.cms2.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.vellelia.cms2.impl.buildin.backend.DefaultCmsBootConfigurer;
import com.vellelia.cms2.web.acl.ACLFilter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The app's own XML configuration over a copy of the sample site (target/test-site), in develop
 * mode, driven through MockMvc with ACLFilter in front.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({ @ContextConfiguration(name = "root", locations = "file:src/main/webapp/WEB-INF/cms-context.xml"),
        @ContextConfiguration(name = "servlet", locations = "file:src/main/webapp/WEB-INF/cms-servlet.xml") })
public abstract class CmsTestSupport {

    protected static final File SITE = new File("target/test-site").getAbsoluteFile();

    /** The folder of the additional settings file. */
    protected static final File EXTRA = new File("target/test-extra").getAbsoluteFile();

    static {
        try {
            // Deleting first keeps files written by an earlier run out of the new copy.
            FileUtils.deleteDirectory(SITE);
            FileUtils.copyDirectory(new File("site"), SITE);
            FileUtils.write(new File(EXTRA, "extra.properties"), "extra.greeting=hi", "UTF-8");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new IllegalStateException(e);
        }
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_CMS_SITE_FOLDERS, SITE.getPath());
        // The boot configurer throws unless the work folder is an existing directory, so this
        // relative folder must exist.
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_CMS_WORK_FOLDER, "target");
        System.setProperty("server.config", new File(SITE, "cms.properties").getPath());
        // Points the app at the copied site's settings file and at an extra file holding the
        // single key extra.greeting.
        System.setProperty("server.additionalConfig.path", new File(EXTRA, "extra.properties").getPath());
        // On by default because designer actions are refused outside develop mode; tests that turn
        // it off turn it back on.
        developMode(true);
    }

    @Autowired
    protected WebApplicationContext wac;

    protected MockMvc mvc;

    @Before
    public void setUpMvc() throws Exception {
        ACLFilter acl = new ACLFilter();
        // MockMvc applies no web.xml, so the filter is built and initialised by hand with the
        // context's servlet context.
        acl.init(new MockFilterConfig(wac.getServletContext()));
        mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(acl).build();
    }

    protected static void developMode(boolean on) {
        // Stored as "true" or "false", which the configurer reads on each call.
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_DEVELOP_MODE, String.valueOf(on));
    }

    /** The body of a GET, whatever its status. */
    protected String body(String url) throws Exception {
        return mvc.perform(get(url)).andReturn().getResponse().getContentAsString();
    }

    // Each entry maps a site folder prefix to the class written as "@type" for model files in it.
    private static final String[][] MODEL_TYPES = { { "pages/", "com.vellelia.cms2.impl.buildin.modelio.vo.PageVO" },
            { "blocks/", "com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO" }, { "htmltmpls/", "com.vellelia.cms2.model.HtmlTmpl" },
            { "actions/", "com.vellelia.cms2.model.Action" }, { "schemas/", "com.vellelia.cms2.model.Schema" } };

    /**
     * Writes a file of the test site, e.g. "pages/x.json"; a model file gets the "@type" of its
     * folder first, as the designer writes it.
     */
    protected static File write(String path, String content) throws IOException {
        for (String[] t : MODEL_TYPES) {
            // substring(1) drops the opening '{' of the content. For example, "pages/x.json" with
            // {"url":"/x"} becomes {"@type":"…PageVO","url":"/x"}. Content that already starts
            // with an "@type" is written unchanged.
            if (path.startsWith(t[0]) && path.endsWith(".json") && !content.startsWith("{\"@type\"")) {
                content = "{\"@type\":\"" + t[1] + "\"," + content.substring(1);
            }
        }
        File f = new File(SITE, path);
        // FileUtils.write creates missing parent folders, so new subfolders of the site need no
        // extra step.
        FileUtils.write(f, content, "UTF-8");
        return f;
    }
}
