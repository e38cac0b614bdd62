/*
 * Reads a linker map file line by line and builds a MemoryConfiguration of memory regions, output
 * sections, their input pieces and discarded sections. parseMapFile runs a small state machine:
 * banner lines switch currentSection, region lines become MemoryArea entries, output-section lines
 * become LogicalGroup entries, and the dotted section lines after them become ObjectComponent
 * entries of the latest group. Each group is placed into an area as soon as it is read, so regions
 * listed later in the file are never considered for groups read earlier. The parser state lives in
 * instance fields and is reset by each parseMapFile call.
 */
package com.gs.memory.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RiscVMapFileParserService {
    /**
     * The configuration being filled by the current parseMapFile call; replaced at the start of
     * each call and returned at its end.
     */
    private MemoryConfiguration mc;

    /**
     * One memory region from the map. Ordering and equality use only origin and name, so two
     * region lines with the same name and origin count as one entry in a set.
     */
    public static class MemoryArea implements Comparable<MemoryArea> {
        public final String name;
        public final long origin;
        public final long length;
        public long usedSpace;
        public final String colour;
        public final String display;
        /**
         * Groups whose run-time address range fits inside this area, added by assignToMemoryArea
         * in reading order.
         */
        public final Set<LogicalGroup> logicalGroups = new LinkedHashSet<>();
        /**
         * Groups whose load-address range fits here, added by assignByLMA; a group can sit in one
         * area's logicalGroups and another area's lmaGroups.
         */
        public final Set<LogicalGroup> lmaGroups = new LinkedHashSet<>();

        public MemoryArea(String name, long origin, long length, long usedSpace, String colour, String display) {
            this.name = name;
            this.origin = origin;
            this.length = length;
            this.usedSpace = usedSpace;
            this.colour = colour;
            this.display = display;
        }

        public Set<LogicalGroup> getLogicalGroups() {
            return logicalGroups;
        }

        @Override
        public int compareTo(MemoryArea o) {
            // Long.compare is signed, so an origin of 0xFFFFFFFF80000000 sorts before an origin of
            // 0x80000000.
            int v = Long.compare(origin, o.origin);
            if (v == 0) {
                v = name.compareTo(o.name);
            }
            return v;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof MemoryArea)) return false;
            MemoryArea other = (MemoryArea) obj;
            if (name.equals(other.name) && origin == other.origin) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal areas get equal hashes.
            return name.hashCode() ^ Long.hashCode(origin);
        }
    }

    /**
     * Splits a path into file name and parent directory and classifies it as a plain object or an
     * archive member.
     */
    public static class InputFile {
        public final String objectName;
        public final String fileName;
        public final String filePath;
        public final Kind fileKind;

        public enum Kind {
            OBJECT, ARCHIVE
        }

        public InputFile(String fullPath) {
            File file = new File(fullPath);
            fileName = file.getName();
            filePath = file.getParent();
            // The suffix test comes first; "libc.a(printf.o)" ends with ")" rather than ".o", so
            // it falls through to the archive branch and gets objectName "printf.o".
            if (fullPath.endsWith(".o") || fullPath.endsWith(".obj")) {
                fileKind = Kind.OBJECT;
                objectName = fileName;
            } else if (fullPath.contains(".a(")) {
                fileKind = Kind.ARCHIVE;
                Pattern p = Pattern.compile(".*\\((.*)\\).*");
                Matcher m = p.matcher(fullPath);
                if (m.matches()) {
                    objectName = m.group(1);
                } else {
                    objectName = fileName;
                }
            } else {
                // Any other path, for example one ending in ".c", is treated as an object, and its
                // objectName is its file name.
                fileKind = Kind.OBJECT;
                objectName = fileName;
            }
        }
    }

    /**
     * An output section, or a group created for a lone section line, with its run-time address,
     * size and optional load address.
     */
    public static class LogicalGroup {
        public final String name;
        public final long address;
        public final long size;
        public final String colour;
        public final String display;
        /**
         * A value of 0 means no load address was given, and assignByLMA then does nothing, so a
         * real load address of 0 cannot be told apart.
         */
        public final long lma;
        /**
         * Set only by assignToMemoryArea; stays null for orphaned and discarded groups.
         */
        public MemoryArea vmaOwner;
        public final Set<ObjectComponent> objectComponents = new LinkedHashSet<>();

        public LogicalGroup(String name, long address, long size, String colour, String display) {
            this(name, address, size, colour, display, 0);
        }

        public LogicalGroup(String name, long address, long size, String colour, String display, long lma) {
            this.name = name;
            this.address = address;
            this.size = size;
            this.colour = colour;
            this.display = display;
            this.lma = lma;
        }

        public Set<ObjectComponent> getObjectComponents() {
            return objectComponents;
        }
    }

    public static class ObjectComponent {
        public final String name;
        public final long address;
        public final long size;
        public final String symbol;
        public final InputFile inputFile;

        /**
         * fileInfo is the text after the size column; both the symbol and the file are pulled out
         * of it independently.
         */
        public ObjectComponent(String name, long address, long size, String fileInfo) {
            this.name = name;
            this.address = address;
            this.size = size;
            if (fileInfo != null && !fileInfo.isEmpty()) {
                String trimmed = fileInfo.trim();
                // The greedy leading part makes the capture start after the last "(" that can
                // still be closed, so "lib.a(foo.o)" yields symbol "foo.o".
                Pattern symbolPattern = Pattern.compile(".*\\((.*?)\\).*");
                Matcher symbolMatcher = symbolPattern.matcher(trimmed);
                if (symbolMatcher.find()) {
                    this.symbol = symbolMatcher.group(1);
                } else {
                    this.symbol = null;
                }
                // Takes the first token containing ".o" or ".c"; "lib.a(foo.o)" matches as a whole
                // token and becomes an archive InputFile. Text with no such token leaves inputFile
                // null.
                Pattern filePattern = Pattern.compile("(\\S+\\.[oc]\\S*)\\s*");
                Matcher fileMatcher = filePattern.matcher(trimmed);
                if (fileMatcher.find()) {
                    String fileName = fileMatcher.group(1);
                    this.inputFile = new InputFile(fileName);
                } else {
                    this.inputFile = null;
                }
            } else {
                this.symbol = null;
                this.inputFile = null;
            }
        }

        /**
         * For symbol "foo.o" and name ".text" the label is "foo.o (.text)"; without a symbol it is
         * just the name.
         */
        public String getLabel() {
            if (this.symbol != null) {
                return this.symbol + " (" + this.name + ")";
            }
            return this.name;
        }

        public InputFile getInputFile() {
            return this.inputFile;
        }
    }

    public static class MemoryConfiguration {
        /**
         * A TreeSet ordered by compareTo, so the assignment loops visit areas from lowest origin
         * upward, and the first fitting area wins when areas overlap.
         */
        public final Set<MemoryArea> memoryAreas = new TreeSet<>();
        public final Set<LogicalGroup> logicalGroups = new LinkedHashSet<>();
        /**
         * Holds groups whose run-time range fits no area, plus every discarded section.
         */
        public final Set<LogicalGroup> orphanedLogicalGroups = new LinkedHashSet<>();

        public void assignToMemoryArea(LogicalGroup lg) {
            for (MemoryArea ma : memoryAreas) {
                // The group must start inside [origin, origin+length) and end at or before
                // origin+length. With origin 0x80000000 and length 0x8000, a group at 0x80007ff0
                // of size 0x10 fits, but size 0x11 or a zero-size group at 0x80008000 does not.
                if (ma.origin <= lg.address &&
                        lg.address < (ma.origin + ma.length) &&
                        (lg.address + lg.size) <= (ma.origin + ma.length)) {
                    lg.vmaOwner = ma;
                    ma.logicalGroups.add(lg);
                    return;
                }
            }
            // Reached only when no area matched, so each group ends up either in exactly one area
            // or in the orphan set.
            orphanedLogicalGroups.add(lg);
        }

        public void assignByLMA(LogicalGroup lg) {
            // Groups without a load address are skipped, and unlike assignToMemoryArea no orphan
            // entry is made when nothing fits.
            if (lg.lma == 0) return;
            for (MemoryArea ma : memoryAreas) {
                // Only checks that the load range lies within [origin, origin+length].
                if (ma.origin <= lg.lma &&
                        (lg.lma + lg.size) <= (ma.origin + ma.length)) {
                    ma.lmaGroups.add(lg);
                    return;
                }
            }
        }
    }

    /**
     * Name of the banner section being read; null until the first banner line.
     */
    private String currentSection = null;
    /**
     * Latest output section; later section lines are attached to it until the next output section
     * replaces it.
     */
    private LogicalGroup currentLogicalGroup = null;

    public MemoryConfiguration parseMapFile(String filePath) {
        File mapFile = new File(filePath);
        mc = new MemoryConfiguration();
        // Clearing these keeps a group left from an earlier file from collecting this file's
        // section lines.
        currentSection = null;
        currentLogicalGroup = null;

        System.out.println("开始解析RISC-V MAP文件: " + filePath);

        // On an IOException the configuration built so far is still returned. Hex values are read
        // as unsigned 64-bit numbers, so 0xFFFFFFFF80000000 parses as well.
        try (BufferedReader reader = new BufferedReader(new FileReader(mapFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 检测节的开始
                if (line.contains("----MAP-FILE-- MEMORY REGION --------------------")) {
                    currentSection = "MEMORY_REGIONS";
                    continue;
                } else if (line.contains("----MAP-FILE-- Discarded input sections ---------")) {
                    currentSection = "DISCARDED_SECTIONS";
                    continue;
                }

                // 解析内存区域
                if ("MEMORY_REGIONS".equals(currentSection)) {
                    // There is no continue after region parsing, so region lines also reach the
                    // section checks below; discarded-section lines do not.
                    parseMemoryRegion(line);
                }
                // 解析丢弃的节
                if ("DISCARDED_SECTIONS".equals(currentSection)) {
                    parseDiscardedSection(line);
                    continue;
                }

                // 解析实际的节内容
                // 跳过虚线分隔符
                if (line.matches("\\s*[-]+\\s*")) {
                    continue;
                }

                // 检查是否是输出节
                if (line.contains(": output_sect")) {
                    // Checked before the dotted-line test, so an output-section line never also
                    // becomes a component.
                    parseOutputSection(line);
                }
                // 检查是否是输入节
                else if (line.contains(": input_sect")) {
                    // 跳过input_sect定义，主要使用实际的节信息
                    continue;
                }
                // 检查是否是实际的节定义（以点开头）
                else if (line.matches("\\s*\\.[a-zA-Z_][a-zA-Z0-9_\\.]*\\s+0x[0-9a-fA-F]+\\s+0x[0-9a-fA-F]+.*")) {
                    // Lines with a dotted name followed by two hex numbers become components;
                    // other lines, such as those without both numbers, are ignored.
                    parseSection(line);
                }
            }

            System.out.println("解析完成，找到 " + mc.memoryAreas.size() + " 个内存区域，" +
                    mc.logicalGroups.size() + " 个逻辑组，" +
                    mc.orphanedLogicalGroups.size() + " 个孤立组");
        } catch (IOException e) {
            System.err.println("解析出错: " + e.getMessage());
            e.printStackTrace();
        }

        return mc;
    }

    private void parseMemoryRegion(String line) {
        // 跳过表头和空行
        if (line.trim().isEmpty() || line.contains("Name") || line.contains("----")) {
            return;
        }

        // 示例: ram              0x0000000000000000 0x0000000008000000 0x000000000000e430 rwx
        Pattern pattern = Pattern.compile("\\s*(\\S+)\\s+(0x[0-9a-fA-F]+)\\s+(0x[0-9a-fA-F]+)\\s+(0x[0-9a-fA-F]+)\\s+(.*)");
        Matcher matcher = pattern.matcher(line);

        if (matcher.matches()) {
            String name = matcher.group(1);
            long origin = Long.parseUnsignedLong(matcher.group(2).substring(2), 16);
            long length = Long.parseUnsignedLong(matcher.group(3).substring(2), 16);
            long used = Long.parseUnsignedLong(matcher.group(4).substring(2), 16);
            String attrs = matcher.group(5);
            String colour = determineColour(attrs);

            // Display is left null; the colour comes only from the attribute text.
            MemoryArea ma = new MemoryArea(name, origin, length, used, colour, null);
            mc.memoryAreas.add(ma);
        }
    }

    private void parseDiscardedSection(String line) {
        // 跳过表头和空行
        if (line.trim().isEmpty() || line.contains("----MAP-FILE--")) {
            return;
        }

        // 示例: .riscv.attributes 0x0000000000000000 0x0000000000000043 subproject/BIN/littlefs/littlefs.a(littlevgl_littlefs.o)
        Pattern pattern = Pattern.compile("\\s*(\\.[a-zA-Z_][a-zA-Z0-9_\\.]*)\\s+(0x[0-9a-fA-F]+)\\s+(0x[0-9a-fA-F]+)\\s+(.*)");
        Matcher matcher = pattern.matcher(line);

        if (matcher.matches()) {
            String name = matcher.group(1);
            long address = Long.parseUnsignedLong(matcher.group(2).substring(2), 16);
            long size = Long.parseUnsignedLong(matcher.group(3).substring(2), 16);
            String fileInfo = matcher.group(4);

            // Each discarded line becomes its own RED group holding one component, and is never
            // assigned to an area.
            LogicalGroup lg = new LogicalGroup(name, address, size, "RED", null);
            ObjectComponent oc = new ObjectComponent(name, address, size, fileInfo);
            lg.objectComponents.add(oc);
            mc.orphanedLogicalGroups.add(lg);
        }
    }

    private void parseOutputSection(String line) {
        // 示例: .riscv.attributes 0x0000000000000000 0x0000000000000043
        // 或: .gpdata       0x000000008001ca30        0x4 load address 0x00000000080331c0
        Pattern pattern = Pattern.compile("\\s*(\\.[a-zA-Z_][a-zA-Z0-9_\\.]*)\\s+(0x[0-9a-fA-F]+)\\s+(0x[0-9a-fA-F]+)(?:\\s+load address\\s+(0x[0-9a-fA-F]+))?.*");
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) { // 使用find()而不是matches()
            String name = matcher.group(1);
            long address = Long.parseUnsignedLong(matcher.group(2).substring(2), 16);
            long size = Long.parseUnsignedLong(matcher.group(3).substring(2), 16);
            long lma = matcher.group(4) != null ? Long.parseUnsignedLong(matcher.group(4).substring(2), 16) : 0;

            // 创建逻辑组
            currentLogicalGroup = new LogicalGroup(name, address, size, "CYAN", null, lma);
            mc.logicalGroups.add(currentLogicalGroup);

            // 分配到内存区域
            mc.assignToMemoryArea(currentLogicalGroup);
            // Run-time and load placement are independent; a group can fail one and succeed at the
            // other.
            mc.assignByLMA(currentLogicalGroup);
        }
    }

    private void parseSection(String line) {
        // 示例: .riscv.attributes 0x0000000000000000 0x0000000000000043 subproject/BIN/littlefs/littlefs.a(littlevgl_littlefs.o)
        // 或: .rodata._ZTSN8touchgfx12TextureBpp24E 0x0000000008017314 0x1f subproject/BIN/littlefs/gui/images/house.o
        Pattern pattern = Pattern.compile("\\s*(\\.[a-zA-Z_][a-zA-Z0-9_\\.]*)\\s+(0x[0-9a-fA-F]+)\\s+(0x[0-9a-fA-F]+)(\\s+.*)?");
        Matcher matcher = pattern.matcher(line);

        if (matcher.matches()) {
            String name = matcher.group(1);
            long address = Long.parseUnsignedLong(matcher.group(2).substring(2), 16);
            long size = Long.parseUnsignedLong(matcher.group(3).substring(2), 16);
            // group(4) is null when there is no trailing text. ObjectComponent accepts null and then
            // leaves symbol and inputFile null.
            String fileInfo = matcher.group(4);
            ObjectComponent oc = new ObjectComponent(name, address, size, fileInfo);

            // Section lines read before any output section each get a group of their own.
            if (currentLogicalGroup != null) {
                // 添加到当前逻辑组
                currentLogicalGroup.objectComponents.add(oc);
            } else {
                // 创建新的逻辑组
                LogicalGroup lg = new LogicalGroup(name, address, size, "CYAN", null);
                lg.objectComponents.add(oc);
                mc.logicalGroups.add(lg);
                mc.assignToMemoryArea(lg);
                mc.assignByLMA(lg);
            }
        }
    }

    private String determineColour(String attrs) {
        // Letters are searched anywhere in the attribute text and the "x" test comes first, so
        // "rwx" and "rx" give GREEN, "rw" gives BLUE and "r" gives YELLOW.
        if (attrs.contains("r") && attrs.contains("x")) {
            return "GREEN";  // 可执行
        } else if (attrs.contains("r") && attrs.contains("w")) {
            return "BLUE";   // 可读写
        } else if (attrs.contains("r")) {
            return "YELLOW"; // 只读
        } else if (attrs.contains("w")) {
            return "ORANGE"; // 只写
        } else {
            return "GRAY";   // 未知
        }
    }
}
