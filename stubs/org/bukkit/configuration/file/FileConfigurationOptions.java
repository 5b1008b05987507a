/** Stand-in for the Paper server API: options of a file configuration (header, footer, comments). */
package org.bukkit.configuration.file;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {

    private List<String> header = Collections.emptyList();
    private List<String> footer = Collections.emptyList();
    private boolean parseComments = true;

    protected FileConfigurationOptions(MemoryConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfiguration configuration() {
        return (FileConfiguration) super.configuration();
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public FileConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }

    /** The comment lines at the top of the file; null entries are blank lines. */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? Collections.emptyList() : Collections.unmodifiableList(value);
        return this;
    }

    public List<String> getFooter() {
        return footer;
    }

    public FileConfigurationOptions setFooter(List<String> value) {
        this.footer = value == null ? Collections.emptyList() : Collections.unmodifiableList(value);
        return this;
    }

    /** @deprecated the header as one string; use getHeader(). */
    @Deprecated
    public String header() {
        StringBuilder builder = new StringBuilder();
        for (String line : header) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line == null ? "" : line);
        }
        return builder.toString();
    }

    /** @deprecated sets the header from one string; use setHeader(List). */
    @Deprecated
    public FileConfigurationOptions header(String value) {
        this.header = value == null ? Collections.emptyList()
                : Collections.unmodifiableList(Arrays.asList(value.split("\n")));
        return this;
    }

    /** @deprecated the header is always kept now. */
    @Deprecated
    public boolean copyHeader() {
        return true;
    }

    /** @deprecated the header is always kept now. */
    @Deprecated
    public FileConfigurationOptions copyHeader(boolean value) {
        return this;
    }

    /** Whether loading keeps the comments so that saving writes them back. */
    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
