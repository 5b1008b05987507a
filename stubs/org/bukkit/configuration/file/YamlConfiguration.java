/** Stand-in for the Paper server API: a configuration read from and written to YAML, comments kept. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    /** Builds plain Java values from YAML nodes (no arbitrary classes). */
    private static final class NodeConstructor extends SafeConstructor {
        /**
         * Unlike Bukkit's constructor, nothing here turns a map holding the "==" type key into a
         * ConfigurationSerializable object such as an ItemStack; such a map loads as plain values.
         */
        NodeConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Writes a section nested in a list as a plain map. */
    private static final class SectionRepresenter extends Representer {
        /**
         * Bukkit's representer also writes ConfigurationSerializable objects as maps with a "=="
         * type key; this one maps only ConfigurationSection and leaves every other object to
         * SnakeYAML's default representation.
         */
        SectionRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> represent(((ConfigurationSection) data).getValues(false)));
        }
    }

    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final NodeConstructor constructor;
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setNestingDepthLimit(100);
        constructor = new NodeConstructor(loaderOptions);
        representer = new SectionRepresenter(dumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        dumperOptions.setIndent(options().indent());
        dumperOptions.setWidth(options().width());
        dumperOptions.setProcessComments(options().parseComments());

        MappingNode node = toNodeTree(this);
        node.setBlockComments(commentLines(saveHeader(options().getHeader()), CommentType.BLOCK));
        node.setEndComments(commentLines(options().getFooter(), CommentType.BLOCK));

        StringWriter writer = new StringWriter();
        if (node.getBlockComments().isEmpty() && node.getEndComments().isEmpty() && node.getValue().isEmpty()) {
            return "";
        }
        if (node.getValue().isEmpty()) {
            node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        }
        yaml.serialize(node, writer);
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        loaderOptions.setProcessComments(options().parseComments());
        MappingNode node;
        try {
            Node rawNode = yaml.compose(new StringReader(contents));
            if (rawNode != null && !(rawNode instanceof MappingNode)) {
                throw new InvalidConfigurationException("Top level is not a Map.");
            }
            node = (MappingNode) rawNode;
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        clearValues();
        if (node != null) {
            try {
                adjustNodeComments(node);
                options().setHeader(loadHeader(commentLines(node.getBlockComments())));
                options().setFooter(commentLines(node.getEndComments()));
                fromNodeTree(node, this);
            } catch (YAMLException e) {
                throw new InvalidConfigurationException(e);
            }
        }
    }

    /** Comments above the first key, up to the last blank line, are the file's header. */
    private static void adjustNodeComments(MappingNode node) {
        if (node.getBlockComments() == null && !node.getValue().isEmpty()) {
            Node keyNode = node.getValue().get(0).getKeyNode();
            List<CommentLine> lines = keyNode.getBlockComments();
            if (lines != null) {
                int index = -1;
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) {
                        index = i;
                    }
                }
                if (index != -1) {
                    node.setBlockComments(new ArrayList<>(lines.subList(0, index + 1)));
                    keyNode.setBlockComments(new ArrayList<>(lines.subList(index + 1, lines.size())));
                }
            }
        }
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) {
        constructor.flatten(input);
        for (NodeTuple nodeTuple : input.getValue()) {
            Node key = nodeTuple.getKeyNode();
            String keyString = String.valueOf(constructor.construct(key));
            Node value = nodeTuple.getValueNode();
            while (value instanceof AnchorNode anchor) {
                value = anchor.getRealNode();
            }
            // Every mapping becomes a section here, even one with the "==" type key, which Bukkit
            // sets as a single value for its constructor to build into an object.
            if (value instanceof MappingNode mapping) {
                fromNodeTree(mapping, section.createSection(keyString));
            } else {
                section.set(keyString, constructor.construct(value));
            }
            section.setComments(keyString, commentLines(key.getBlockComments()));
            if (value instanceof MappingNode || value instanceof SequenceNode) {
                section.setInlineComments(keyString, commentLines(key.getInLineComments()));
            } else {
                section.setInlineComments(keyString, commentLines(value.getInLineComments()));
            }
        }
    }

    private MappingNode toNodeTree(ConfigurationSection section) {
        List<NodeTuple> nodeTuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child ? toNodeTree(child)
                    : representer.represent(entry.getValue());
            key.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) {
                key.setInLineComments(inline);
            } else {
                value.setInLineComments(inline);
            }
            nodeTuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, nodeTuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<String> commentLines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                if (comment.getCommentType() == CommentType.BLANK_LINE) {
                    lines.add(null);
                } else {
                    String line = comment.getValue();
                    lines.add(line.startsWith(" ") ? line.substring(1) : line);
                }
            }
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType commentType) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) {
                lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                lines.add(new CommentLine(null, null, comment.isEmpty() ? comment : " " + comment, commentType));
            }
        }
        return lines;
    }

    private static List<String> loadHeader(List<String> header) {
        LinkedList<String> list = new LinkedList<>(header);
        if (!list.isEmpty()) {
            list.removeLast();
        }
        while (!list.isEmpty() && list.peek() == null) {
            list.remove();
        }
        return list;
    }

    private static List<String> saveHeader(List<String> header) {
        LinkedList<String> list = new LinkedList<>(header);
        if (!list.isEmpty()) {
            list.add(null);
        }
        return list;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    private static Logger logger() {
        // With no server set, this logs to the java.util.logging logger named "Bukkit"; Bukkit's
        // own loadConfiguration calls Bukkit.getLogger(), which reads the logger from the server
        // and so needs one.
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger("Bukkit");
    }
}
