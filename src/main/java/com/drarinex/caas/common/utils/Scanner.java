/*
 * Collects values from text fed line by line. Each finder holds one regex, and scan stores for it
 * the first non-null capture group of the first match in the line. getFind addresses finders in
 * the order they were added. reset clears the values but keeps the finders.
 */
package com.drarinex.caas.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class that recovers pieces of a text, given a regex. The first non-null
 * () group of a match is captured.
 */
public class Scanner {

    static class Finder {
        Pattern pattern;
        boolean findFirst;
        String find;
        
        Finder(Pattern pattern, boolean findFirst) {
            this.pattern = pattern;
            this.findFirst = findFirst;
        }
    }
    
    private List<Finder> finders = new ArrayList<Finder>();
    
    public Scanner addFinder(String... patterns) {
        return addFinder(false, patterns);
    }
    
    public Scanner addFinder(boolean findFirst, String... patterns) {
        // Patterns are joined into one alternation, with null or blank ones dropped by
        // StringUtils.join. For "a(\\d+)" and "b(\\w+)" on the line "bxy", group 1 is null, so
        // group 2, "xy", is kept.
        Pattern pattern = Pattern.compile(StringUtils.join(Arrays.asList(patterns), "|"));
        finders.add(new Finder(pattern, findFirst));
        return this;
    }
    
    public void reset() {
        for (Finder finder: finders) {
            finder.find = null;
        }
    }
    
    public void scan(String line) {
        for (Finder finder: finders) {
            // A findFirst finder stops once it has a value; others take each later matching line,
            // ending with the last match.
            if (finder.find != null && finder.findFirst) continue;
            Matcher m = finder.pattern.matcher(line);
            if (m.find()) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    finder.find = m.group(i);
                    if (finder.find != null) break;
                }
            }
        }
    }
    
    public String getFind(int i) {
        return finders.get(i).find;
    }
    
}
