/*
 * Lists the "frontends" directories that actually exist next to the configured server config
 * files, in response to a GET. The main config path is checked first, then each additional path in
 * the order listed. Each existing directory is added to a JSON array, which is stored in the model
 * before the "json" view name is returned.
 */
package com.vellelia.cms2.spi.web;

import com.alibaba.fastjson.JSONArray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/spi/routine/*", method = RequestMethod.GET)
public class RoutineGet {

    @Value("${server.config}")
    private String mainConfigPath;

    @Value("${server.additionalConfig.path}")
    private String additionalConfigPaths;

    @RequestMapping("/path/frontend")
    public String listPathsOfFrontendProject(Model model) throws Throwable {
        JSONArray array = new JSONArray();

        // A blank or unset main path is skipped rather than resolved against the working
        // directory.
        if (StringUtils.hasText(mainConfigPath)) {
            String dir = dirContainsFrontendProjects(mainConfigPath);
            if (dir != null) {
                array.add(dir);
            }
        }
        if (StringUtils.hasText(additionalConfigPaths)) {
            // Splits on ';' or ',' and trims tokens, dropping empty ones, so "a.conf; ,b.conf"
            // yields ["a.conf", "b.conf"].
            String[] configPaths = StringUtils.tokenizeToStringArray(additionalConfigPaths, ";,", true, true);
            for (String configPath : configPaths) {
                String dir = dirContainsFrontendProjects(configPath);
                if (dir != null) {
                    array.add(dir);
                }
            }
        }

        // An empty array is stored when no directory was found; duplicates stay if two config
        // files share a folder.
        model.addAttribute("boke.cms._internal_.content", array);
        return "json";
    }

    private String dirContainsFrontendProjects(String configPath) {
        // Resolves the config file's sibling "frontends" folder lexically, e.g.
        // "/srv/app/main.conf" becomes "/srv/app/frontends"; returns null when that path is
        // missing or not a directory.
        Path path = Paths.get(configPath, "..", "frontends").normalize();
        if (Files.isDirectory(path)) {
            return path.toString();
        }
        return null;
    }
}
