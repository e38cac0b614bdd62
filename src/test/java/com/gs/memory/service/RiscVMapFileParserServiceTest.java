/*
 * Checks RiscVMapFileParserService against a small linker map holding a discarded-sections list, a
 * memory region table and output sections with their input sections. The parsed
 * MemoryConfiguration is read back by region: groups placed by run address, a copy under the
 * region of its load address, object components split into plain objects and archive members, and
 * sections that land nowhere kept as orphans. It also checks that one parser instance parses a
 * second file without carrying over the first, that 64-bit addresses above the signed range
 * survive, and that a missing file yields an empty configuration.
 */
package com.gs.memory.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gs.memory.service.RiscVMapFileParserService.InputFile;
import com.gs.memory.service.RiscVMapFileParserService.LogicalGroup;
import com.gs.memory.service.RiscVMapFileParserService.MemoryArea;
import com.gs.memory.service.RiscVMapFileParserService.MemoryConfiguration;
import com.gs.memory.service.RiscVMapFileParserService.ObjectComponent;

public class RiscVMapFileParserServiceTest {

	/**
	 * The map form of shared/jobs.md, with a nearly full read-only region, a region outside the
	 * default address ranges and a section outside every region added.
	 */
	public static final String MAP = String.join("\n",
			"----MAP-FILE-- Discarded input sections ---------",
			".comment.x       0x0000000000000000       0x40 build/src/old.o",
			"----MAP-FILE-- MEMORY REGION --------------------",
			"Name             Origin             Length             Used               Attributes",
			"flash            0x0000000008000000 0x0000000000040000 0x0000000000003000 rx",
			"ram              0x0000000080000000 0x0000000000010000 0x0000000000001200 rw",
			"rom              0x0000000010000000 0x0000000000001000 0x0000000000000f00 r",
			"ext              0x0000000040000000 0x0000000000001000 0x0000000000000000 w",
			"----------------------------------------------------------------",
			".text            0x0000000008000000     0x2000 : output_sect",
			" .text           0x0000000008000000      0x800 build/src/main.o",
			" .text           0x0000000008000800     0x1800 lib/libc.a(printf.o)",
			".data            0x0000000080000000      0x200 load address 0x0000000008002000 : output_sect",
			" .data           0x0000000080000000      0x200 build/src/main.o",
			".bss             0x0000000080000200     0x1000 : output_sect",
			" .bss            0x0000000080000200     0x1000 build/src/heap.o",
			".stack           0x0000000090000000      0x100 : output_sect",
			"");

	/**
	 * JUnit gives each test a fresh temporary directory and removes it afterwards, so map files
	 * never clash between tests.
	 */
	@TempDir
	Path dir;

	private static Map<String, MemoryArea> areas(MemoryConfiguration mc) {
		// A TreeMap orders areas by name, so the asserted key order does not depend on the
		// parser's order; a repeated name would keep only the last area.
		Map<String, MemoryArea> byName = new TreeMap<>();
		for (MemoryArea ma : mc.memoryAreas) {
			byName.put(ma.name, ma);
		}
		return byName;
	}

	@Test
	public void parsesRegionsSectionsObjectsAndOrphans() throws Exception {
		Path map = dir.resolve("app.map");
		Files.write(map, MAP.getBytes(StandardCharsets.UTF_8));

		MemoryConfiguration mc = new RiscVMapFileParserService().parseMapFile(map.toString());

		Map<String, MemoryArea> areas = areas(mc);
		assertEquals(List.of("ext", "flash", "ram", "rom"), new ArrayList<>(areas.keySet()));
		MemoryArea flash = areas.get("flash");
		MemoryArea ram = areas.get("ram");
		assertEquals(0x08000000L, flash.origin);
		// 0x40000 is 256 KB and 0x3000 is 12 KB, the figures the view shows as 256.00 KB and 4.7%.
		assertEquals(0x40000L, flash.length);
		assertEquals(0x3000L, flash.usedSpace);
		// Each of the four regions gets a different colour name.
		assertEquals("GREEN", flash.colour);
		assertEquals("BLUE", ram.colour);
		assertEquals("YELLOW", areas.get("rom").colour);
		assertEquals("ORANGE", areas.get("ext").colour);

		// Sections by run address, the loaded copy of .data under flash by its load address.
		List<String> flashGroups = new ArrayList<>();
		flash.logicalGroups.forEach(lg -> flashGroups.add(lg.name));
		assertEquals(List.of(".text"), flashGroups);
		List<String> ramGroups = new ArrayList<>();
		ram.logicalGroups.forEach(lg -> ramGroups.add(lg.name));
		// .data runs at 0x80000000 and .bss at 0x80000200, both inside ram's 0x80000000 + 0x10000,
		// and they are listed in map order, which is also address order.
		assertEquals(List.of(".data", ".bss"), ramGroups);
		LogicalGroup data = ram.logicalGroups.iterator().next();
		// The same group carries its load address and a link back to its run region; flash lists
		// it in lmaGroups because 0x08002000 lies in 0x08000000 + 0x40000, while ram has none.
		assertEquals(0x08002000L, data.lma);
		assertSame(ram, data.vmaOwner);
		assertEquals(List.of(data), new ArrayList<>(flash.lmaGroups));
		assertTrue(ram.lmaGroups.isEmpty());

		// Object files: a plain object and an archive member.
		List<ObjectComponent> text = new ArrayList<>(flash.logicalGroups.iterator().next().objectComponents);
		assertEquals(2, text.size());
		ObjectComponent main = text.get(0);
		// main.o's component is labelled by section name only, while an archive member's label
		// puts the object name first.
		assertEquals(".text", main.getLabel());
		assertEquals(0x800L, main.size);
		assertEquals("main.o", main.inputFile.fileName);
		// build/src/main.o splits at the last slash into path and file name.
		assertEquals("build/src", main.inputFile.filePath);
		assertEquals(InputFile.Kind.OBJECT, main.inputFile.fileKind);
		ObjectComponent printf = text.get(1);
		assertEquals("printf.o (.text)", printf.getLabel());
		assertEquals(0x08000800L, printf.address);
		// lib/libc.a(printf.o) is read as an archive with member printf.o.
		assertEquals(InputFile.Kind.ARCHIVE, printf.inputFile.fileKind);
		assertEquals("printf.o", printf.inputFile.objectName);

		// The discarded section and the section that fits no region are orphans.
		List<String> orphans = new ArrayList<>();
		for (LogicalGroup lg : mc.orphanedLogicalGroups) {
			orphans.add(lg.name + "/" + lg.colour);
		}
		// .comment.x comes from the discarded list and is RED; .stack at 0x90000000 lies past
		// ram's end 0x80010000 and outside flash, rom and ext, so it is CYAN.
		assertEquals(List.of(".comment.x/RED", ".stack/CYAN"), orphans);
		ObjectComponent discarded = mc.orphanedLogicalGroups.iterator().next().objectComponents.iterator().next();
		assertEquals("old.o", discarded.inputFile.fileName);
		// A discarded section has no symbol.
		assertNull(discarded.symbol);
		// The four output_sect lines give four groups, the unplaced .stack among them, while the
		// discarded section is held only among the orphans.
		assertEquals(4, mc.logicalGroups.size());
	}

	@Test
	public void reparsesWithDottedNamesAndHighAddresses() throws Exception {
		Path first = dir.resolve("first.map");
		Files.write(first, MAP.getBytes(StandardCharsets.UTF_8));
		Path second = dir.resolve("second.map");
		Files.write(second, String.join("\n",
				"----MAP-FILE-- Discarded input sections ---------",
				".comment         0x0000000000000000       0x40 build/src/old.o",
				"----MAP-FILE-- MEMORY REGION --------------------",
				"hi               0xFFFFFFFF80000000 0x0000000000001000 0x0000000000000100 rw",
				" .text.main      0xFFFFFFFF80000000       0x80 build/src/main.o",
				"").getBytes(StandardCharsets.UTF_8));
		RiscVMapFileParserService parser = new RiscVMapFileParserService();
		// This first parse leaves state in the parser that the second parse must not carry over.
		parser.parseMapFile(first.toString());

		// The same parser again: the input section before any output section is a group of its
		// own in the high region, and the discarded section is only an orphan.
		MemoryConfiguration mc = parser.parseMapFile(second.toString());
		MemoryArea hi = areas(mc).get("hi");
		// 0xFFFFFFFF80000000L is negative as a signed long, so the origin must keep all 64 bits of
		// the hex value rather than overflow.
		assertEquals(0xFFFFFFFF80000000L, hi.origin);
		LogicalGroup main = hi.logicalGroups.iterator().next();
		// Only this file's one group is present: nothing from the first map remains.
		assertEquals(List.of(main), new ArrayList<>(mc.logicalGroups));
		assertEquals(".text.main", main.objectComponents.iterator().next().getLabel());
		assertEquals(1, mc.orphanedLogicalGroups.size());
		assertEquals("RED", mc.orphanedLogicalGroups.iterator().next().colour);
	}

	@Test
	public void missingFileGivesEmptyConfiguration() {
		// A path that does not exist gives empty collections rather than an exception.
		MemoryConfiguration mc = new RiscVMapFileParserService()
				.parseMapFile(dir.resolve("none.map").toString());
		assertTrue(mc.memoryAreas.isEmpty());
		assertTrue(mc.logicalGroups.isEmpty());
		assertTrue(mc.orphanedLogicalGroups.isEmpty());
	}
}
