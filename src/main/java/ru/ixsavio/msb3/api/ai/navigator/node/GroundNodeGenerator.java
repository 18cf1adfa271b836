package ru.ixsavio.msb3.api.ai.navigator.node;

public class GroundNodeGenerator extends net.minestom.server.entity.pathfinding.generators.GroundNodeGenerator implements NodeGenerator {
}
