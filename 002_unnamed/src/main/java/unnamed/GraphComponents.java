/*
 * Splits a graph, given as a map from node to neighbor set, into connected components while
 * ignoring edge direction. connectedComponents first has buildUndirectedGraph add every reverse
 * edge and give each referenced node an entry. It then runs an iterative depth-first walk from
 * each unvisited node, and each walk yields one set of nodes. main runs this on a small sample
 * graph.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphComponents {
   private static final String banner;

   static {
      // decodes the constant string
      char[] chars = "".toCharArray();
      int length = chars.length;
      int i = 0;

      do {
         int key;
         switch(i % 7) {
         case 0:
            key = 119;
            break;
         case 1:
            key = 3;
            break;
         case 2:
            key = 54;
            break;
         case 3:
            key = 70;
            break;
         case 4:
            key = 78;
            break;
         case 5:
            key = 68;
            break;
         default:
            key = 29;
            break;
         }

         chars[i] = (char)(chars[i] ^ (91 ^ key));
         ++i;
      } while(i < length);

      banner = new String(chars).intern();
   }

   public static List<Set<Integer>> connectedComponents(Map<Integer, Set<Integer>> graph) {
      if (CollectionUtil.isEmpty(graph)) {
         // The empty list from Collections.emptyList is immutable.
         return Collections.emptyList();
      }

      Map<Integer, Set<Integer>> adjacency = buildUndirectedGraph(graph);
      Set<Integer> visited = new HashSet<>();
      List<Set<Integer>> components = new ArrayList<>();

      // Start nodes follow HashMap iteration order, so the components come out in no sorted order.
      for(Integer start : adjacency.keySet()) {
         if (!visited.contains(start)) {
            Set<Integer> component = new HashSet<>();
            Deque<Integer> stack = new ArrayDeque<>();
            stack.push(start);

            // iterative depth-first walk over the component
            while(!stack.isEmpty()) {
               Integer node = stack.pop();
               // A node can be pushed more than once before it is popped; add returning false
               // skips these repeats.
               if (visited.add(node)) {
                  component.add(node);

                  for(Integer neighbor : adjacency.getOrDefault(node, Collections.emptySet())) {
                     if (!visited.contains(neighbor)) {
                        stack.push(neighbor);
                     }
                  }
               }
            }

            components.add(component);
         }
      }

      return components;
   }

   /**
    * Nodes that appear only as neighbors become keys too, so walks can go back along edges that
    * were one-way in the input.
    */
   private static Map<Integer, Set<Integer>> buildUndirectedGraph(Map<Integer, Set<Integer>> graph) {
      Map<Integer, Set<Integer>> adjacency = new HashMap<>();

      for(Map.Entry<Integer, Set<Integer>> entry : graph.entrySet()) {
         Integer node = entry.getKey();
         Set<Integer> neighbors = entry.getValue();
         adjacency.putIfAbsent(node, new HashSet<>());
         // A null neighbor set counts as no edges, so the node stays as an isolated entry.
         if (neighbors != null) {
            for(Integer neighbor : neighbors) {
               adjacency.putIfAbsent(neighbor, new HashSet<>());
               adjacency.get(node).add(neighbor);
               adjacency.get(neighbor).add(node);
            }
         }
      }

      for(Integer node : graph.keySet()) {
         adjacency.putIfAbsent(node, new HashSet<>());
      }

      return adjacency;
   }

   public static void main(String[] args) {
      Map<Integer, Set<Integer>> graph = new HashMap<>();
      graph.put(1, Set.of(2, 3));
      graph.put(2, Set.of(3));
      graph.put(4, Set.of(5));
      graph.put(5, Set.of());
      graph.put(6, Set.of());
      graph.put(7, null);
      // For this sample the components are {1,2,3}, {4,5}, {6} and {7}; the one-way edge from 4
      // still joins 5, and node 7 with its null set stands alone.
      List<Set<Integer>> components = connectedComponents(graph);
      System.out.println(banner);

      for(Set<Integer> component : components) {
         System.out.println(component);
      }

   }
}
