// Stand-in for Minecraft's ServerAdvancementManager: reads data/<namespace>/advancement/<path>.json from the classpath.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonParser;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
	public AdvancementHolder get(Identifier id) {
		// Read from the classpath on each call; Minecraft serves advancements loaded from data
		// packs.
		String path = "data/" + id.namespace() + "/advancement/" + id.path() + ".json";
		try (InputStream input = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
			if (input == null) {
				return null;
			}
			return new AdvancementHolder(id, JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("criteria").keySet());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
