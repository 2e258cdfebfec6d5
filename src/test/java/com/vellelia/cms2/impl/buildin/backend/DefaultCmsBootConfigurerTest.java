/*
 * Drives DefaultCmsBootConfigurer through the three JVM system properties it reads, and checks
 * that CmsBootProperties turns those readings into cms.site.paths and cms.work.path. System
 * properties are shared by the whole JVM. So each test instance captures the old values when it is
 * constructed, and restore puts them back after the test.
 */
package com.vellelia.cms2.impl.buildin.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellelia.cms2.impl.config.CmsBootProperties;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** The boot settings from system properties, and the properties made of them. */
public class DefaultCmsBootConfigurerTest {

    /**
     * The instance exists before each test sets its properties, yet it sees them, so values are
     * read on each call rather than at construction.
     */
    private final DefaultCmsBootConfigurer boot = new DefaultCmsBootConfigurer();

    private static final String[] KEYS = { DefaultCmsBootConfigurer.PROP_KEY_CMS_SITE_FOLDERS,
            DefaultCmsBootConfigurer.PROP_KEY_CMS_WORK_FOLDER, DefaultCmsBootConfigurer.PROP_KEY_DEVELOP_MODE };

    /** The values other tests of this JVM set. */
    private final String[] saved = { System.getProperty(KEYS[0]), System.getProperty(KEYS[1]), System.getProperty(KEYS[2]) };

    @After
    public void restore() {
        for (int i = 0; i < KEYS.length; i++) {
            // System.setProperty rejects a null value with a NullPointerException, so a key that
            // was absent before is cleared instead.
            if (null == saved[i]) {
                System.clearProperty(KEYS[i]);
            } else {
                System.setProperty(KEYS[i], saved[i]);
            }
        }
    }

    @Test
    public void siteFoldersSkipMissingEntriesAndTheFirstIsTheMainOne() throws Exception {
        // Canonical files are used because the assertions compare File objects, and the folders
        // come back in that form.
        File a = new File("src").getCanonicalFile(), b = new File("site").getCanonicalFile();
        // Entries are split on ';' and trimmed. The missing "/no/such" and the plain file pom.xml
        // are skipped, while the duplicate of a is kept, giving a, b, a.
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_CMS_SITE_FOLDERS, " /no/such ; " + a + " ;pom.xml; " + b + ";" + a);
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_CMS_WORK_FOLDER, b.getPath());
        assertArrayEquals(new File[] { a, b, a }, boot.getSiteFolders());
        assertEquals(a, boot.getMainSiteFolder());

        CmsBootProperties props = new CmsBootProperties();
        props.setBootConfigurer(boot);
        Properties p = props.getObject();
        // In the derived properties the duplicate collapses and the folders are joined with
        // commas.
        assertEquals(a + "," + b, p.getProperty("cms.site.paths"));
        assertEquals(b.getPath(), p.getProperty("cms.work.path"));
    }

    @Test
    public void missingFoldersStopTheStart() {
        // A site list with no existing folder, and a work folder that names a file, must each
        // throw at the getter.
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_CMS_SITE_FOLDERS, "/no/such");
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_CMS_WORK_FOLDER, "pom.xml");
        try {
            boot.getMainSiteFolder();
            fail("no site folder accepted");
        } catch (RuntimeException expected) {
        }
        try {
            boot.getWorkFolder();
            fail("a file accepted as the work folder");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void developModeWords() {
        // "T" passing shows the check ignores letter case for these words. "on" is not one of
        // them.
        for (String on : new String[] { "true", "T", "yes", "y" }) {
            System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_DEVELOP_MODE, on);
            assertTrue(on, boot.isDevelopMode());
        }
        System.setProperty(DefaultCmsBootConfigurer.PROP_KEY_DEVELOP_MODE, "on");
        assertFalse(boot.isDevelopMode());
    }
}
