/*
 * Holds a directed graph as a map from vertex name to adjacency list, and derives a breadth-first
 * spanning tree from a root as parent-child pairs. The traversal reads the map when it is called,
 * so add and remove affect the next call. Vertices named only inside adjacency lists are still
 * reached, as leaves.
 */
package com.aldero.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxGraph {
    private static Logger log = LoggerFactory.getLogger(ProxGraph.class.getName());

    public class Pair {
        public String parent;
        public String child;

        public Pair(String p, String ch) {
            parent = p;
            child = ch;
        }
    };

    private final Map<String, List<String>> graph = new HashMap<String, List<String>>();

    /**
     * Stores the given list itself and replaces any earlier list for the vertex.
     */
    public void add(String vertex, List<String> adjacency) {
        graph.put(vertex, adjacency);
    }

    public void remove(String vertex) {
        graph.remove(vertex);
    }

    /**
     * Example: A->[B,C] and B->[C,D] from root A give A-B, A-C, B-D. A root with no entry gives an
     * empty list.
     */
    public List<Pair> getSpanningTreeBFS(String root) {
        Queue<String> queue = new LinkedList<String>();
        List<String> visited = new ArrayList<String>(graph.size());
        List<Pair> tree = new ArrayList<Pair>(graph.size());

        queue.add(root);

        while (!queue.isEmpty()) {

            String vertex = queue.remove();

            visited.add(vertex);

            List<String> adjacency = graph.get(vertex);

            if (adjacency != null) {

                for (String adjacentVertex : adjacency) {

                    // Checking the queue as well as visited keeps each vertex enqueued once, so
                    // duplicates and self-loops add no pairs.
                    if (!visited.contains(adjacentVertex) && !queue.contains(adjacentVertex)) {
                        queue.add(adjacentVertex);
                        tree.add(new Pair(vertex, adjacentVertex));
                        log.trace("{} - {}", vertex, adjacentVertex);
                    }
                }
            }
        }
        return tree;
    }

    public void print() {
        if (log.isTraceEnabled()) {
            for (Map.Entry<String, List<String>> entry : graph.entrySet()) {

                String vertex = entry.getKey();
                List<String> adjacency = entry.getValue();
                log.trace("{}: {}", vertex, adjacency);
            }
        }
    }
}
