package ru.ixsavio.msb3.api.ai.navigator.node;

public interface NodeGenerator extends net.minestom.server.entity.pathfinding.generators.NodeGenerator {
}
