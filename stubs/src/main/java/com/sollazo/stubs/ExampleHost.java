// Example host: does a Fabric server's part for the mod and no more. It reads a world file (MTR network
// per dimension plus the server's figures) into the MTR and Minecraft stand-ins, calls the "main"
// entrypoints named in fabric.mod.json, fires SERVER_STARTED, and fires SERVER_STOPPING on a typed
// "stop" or the end of input.
// Usage: ExampleHost <world.json>
package com.sollazo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import org.mtr.core.Main;
import org.mtr.mod.Init;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(final String[] args) throws Exception {
        final Gson gson = new Gson();
        final String world = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        final MinecraftServer server = gson.fromJson(world, MinecraftServer.class);
        Init.main = gson.fromJson(world, Main.class);

        final Enumeration<URL> modFiles = ExampleHost.class.getClassLoader().getResources("fabric.mod.json");
        while (modFiles.hasMoreElements()) {
            final URL modFile = modFiles.nextElement();
            final JsonObject mod = JsonParser.parseString(new String(modFile.openStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (final JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                System.out.println("Loading " + mod.get("id").getAsString() + ": " + entrypoint.getAsString());
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }

        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("Server started. Type stop to stop it.");
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            System.out.println("Only stop is understood here.");
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        System.out.println("Server stopped.");
    }
}
