/*
 * Removes comment lines from property values: splits on '\n', drops empty lines and lines starting
 * with '#', and rejoins the rest with '\n', e.g. "a\n#c\n\nb" gives "a\nb".
 */
package com.vellelia.cms2.impl.config;

import com.vellelia.oss.spring.beans.factory.config.AbstractPropertiesReducer;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.util.StringUtils;

public class CommentLineCleaner extends AbstractPropertiesReducer {

	@Override
	protected String reduceValue(Properties source, String originalValue, String key) {
		
		if (StringUtils.isEmpty(originalValue)) {
			return originalValue;
		}
		
		List<String> lines = Splitter.on('\n').splitToList(originalValue);
		List<String> res = new ArrayList<String>();
		
		for (String s : lines) {
			
			if (StringUtils.isEmpty(s)) {
				continue;
			} 
			
			// Only a '#' in the first column counts; "  # x" is kept.
			if (s.startsWith("#")) {
				continue;
			}
			
			res.add(s);
		}
		
		return Joiner.on("\n").join(res);
	}

	
	
}
