/*
 * Keeps an undirected graph of positioned nodes, where each link stores the straight-line distance
 * between its ends in both nodes' link maps. Node ids come from one static counter shared by all
 * graphs, so ids stay unique in the process but change when a graph is rebuilt. serialize flattens
 * the nodes, and each undirected link once, into records. deserialize rebuilds a graph from them,
 * mapping stored ids to newly assigned ones. Node equality and hashing use the id only, which is
 * what the link maps key on.
 */
package ru.ixsavio.msb3.api.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.minestom.server.coordinate.Vec;

public class Graph {

	/**
	 * Starts at 1 and is never reset, so ids keep rising across graphs and deserializations.
	 */
	private static final AtomicInteger freeId = new AtomicInteger(1);
	private final Map<Integer, Node> nodes = new HashMap<>();

	public Node addNode(Vec pos) {
		var node = new Node(pos);
		nodes.put(node.getId(), node);
		return node;
	}

	public boolean addNodeLink(Node from, Node to) {
		// Short-circuits: if from.addLink fails because the link exists or the ids match, the
		// reverse link is not attempted and false is returned.
		return from.addLink(to) && to.addLink(from);
	}

	public void removeLink(Node from, Node to) {
		from.removeLink(to);
		to.removeLink(from);
	}

	public void removeNode(Node node) {
		nodes.remove(node.getId());
		// iterate over a copy, removing links modifies the node's own link map
		List.copyOf(node.getLinks()).forEach(other -> {
			// removeLink clears both directions, so each neighbour also forgets this node.
			removeLink(other, node);
		});
	}

	public Collection<Node> getNodes() {
		return nodes.values();
	}

	public Optional<Node> findNode(int id) {
		return Optional.ofNullable(nodes.get(id));
	}

	public SerializedGraph serialize() {
		var nodes = new ArrayList<SerializedNode>();
		var links = new HashSet<IntPair>();
		for (var node: getNodes()) {
			nodes.add(new SerializedNode(node.id, node.position.x(), node.position.y(), node.position.z()));

			for (var otherNode: node.getLinks()) {
				// Skips a pair already recorded in reverse order. For linked nodes 3 and 5,
				// whichever node is visited first adds its pair, and the reverse pair is skipped
				// later.
				if (links.contains(new IntPair(otherNode.getId(), node.getId()))) continue;
				links.add(new IntPair(node.getId(), otherNode.getId()));
			}
		}

		return new SerializedGraph(nodes, links);
	}

	public static Graph deserialize(SerializedGraph serializedGraph) {
		var graph = new Graph();
		// new nodes get fresh ids, so links are resolved through the serialized ids
		var nodesById = new HashMap<Integer, Node>();
		for (var node: serializedGraph.nodes) {
			nodesById.put(node.id, graph.addNode(new Vec(node.x, node.y, node.z)));
		}

		for (var link: serializedGraph.links) {
			// A link naming an id with no serialized node throws NoSuchElementException.
			graph.addNodeLink(
					Optional.ofNullable(nodesById.get(link.a)).orElseThrow(),
					Optional.ofNullable(nodesById.get(link.b)).orElseThrow()
			);
		}

		return graph;
	}

	public record SerializedGraph(List<SerializedNode> nodes, Set<IntPair> links) {}

	public record SerializedNode(int id, double x, double y, double z) {}

	public record IntPair(int a, int b) {}

	@RequiredArgsConstructor
	@Getter
	public static class Node {

		private final int id = freeId.getAndIncrement();
		private final Vec position;
		private final Map<Node, Double> links = new HashMap<>();

		private boolean addLink(Node node) {
			if (this.id == node.getId()) return false;
			// Stores the distance as computed now. It returns false if the node was already
			// linked, and that entry is overwritten with a freshly computed distance.
			return links.put(node, this.position.distance(node.position)) == null;
		}

		private void removeLink(Node node) {
			links.remove(node);
			// Also clears the reverse entry, so one call unlinks both sides.
			node.links.remove(this);
		}

		public boolean hasLink(Node node) {
			// A node counts as linked to itself, even though addLink never stores such a link.
			if (this.id == node.getId()) return true;
			return links.containsKey(node);
		}

		public Set<Node> getLinks() {
			return this.links.keySet();
		}

		public Collection<DistancePair> getLinksWithDistance() {
			return links.entrySet().stream()
					.map(entry -> new DistancePair(entry.getKey(), entry.getValue()))
					.toList();
		}

		public double getDistanceTo(Node node) {
			// NaN marks a node with no stored link, including the node itself.
			return links.getOrDefault(node, Double.NaN);
		}

		@Override
		public int hashCode() {
			// Hashing and equality rest on the id alone, the key every link map uses.
			return this.id;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj == null) return false;
			if (obj instanceof Node other) {
				return this.id == other.id;
			}

			return false;
		}

	}

	public record DistancePair(Node node, double distance) {}

}
