/*
 * Enumerates every size-p subset of 0..n-1 once, in the constructor, storing each as an increasing
 * 1-based array keyed by rank 0..cnp-1; the getters only read that table.
 */
package algo.gen;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("NonJREEmulationClassesInClientCode")
public class RvAlgoCombination
{
	private int m_n;
	private int m_p;
	private int m_cnp;
	private int m_pos;
	private Map<Integer, int[]> m_tab;
	
	public int getCnp() {
		return m_cnp;
	}
	
	public int getN() {
		return m_n;
	}
	
	public int getP() {
		return m_p;
	}
	
	/**
	 * Returns null for i outside 0..cnp-1, as HashMap.get does.
	 */
	public int[] getResult(int i) {
		return m_tab.get(i);
	}
	 
	public Collection<int[]> getResults()
	{
		return m_tab.values();
	}
	
	public RvAlgoCombination(int n, int p)
	{
		m_tab = new HashMap<>();
		m_n = n;
		m_p = p;
		int i = m_n;
        int j = 1;
        int cnp = 1;
        // Multiplying then dividing keeps each partial value an exact binomial coefficient: n=8,
        // p=5 gives 8, 28, 56, 56, 56.
        while (i > m_n - m_p) {
            cnp *= i;
            cnp /= j;
            i--;
            j++;
        }
        m_cnp = cnp;
		m_pos = 0;
		int[] L = new int[m_p];
		int[] t = new int[m_n];
		for (i = 0; i < m_n; i++) {
			t[i] = i;
		}
		combinaisons(0, L, t, m_n);
	}
	 
	private void combinaisons(int k, int[] L, int[] t, int r) {
		int n = m_n;
		int p = m_p;
		int[] t2 = new int[n];
		// Prunes when fewer candidates remain in t than slots left to fill.
		if (r < p - k) {
			return;
		}
		 
		if (k == p) {
			int[] aList = new int[m_p];
			m_tab.put(m_pos, aList);
			for (int i = 0; i < m_p; i++) {
				// The shift makes the stored results read as 1..n.
				aList[i] = L[i] + 1;
			}
			m_pos++;
			return;
		}
		
		 for (int i = 0; i < r; i++)
		 {
		     L[k] = t[i];
		     for (int j = i + 1; j < r; j++)
		     {
		         // t2 keeps only the candidates after t[i], so results come out in lexicographic
		         // order.
		         t2[j - (i + 1)] = t[j];
		     }
		     
		     combinaisons(k + 1, L, t2, r - (i + 1));
		 }
	}
	 
	public static void main(String[] args)
	{
		int n = 8;
		int p = 5;
		RvAlgoCombination comb = new RvAlgoCombination(n, p);
		for (int i = 0; i < comb.getCnp(); i++)
		{
			int[] result = comb.getResult(i);
			System.out.print("{");
			for (int j = 0; j < comb.getP(); j++)
			{
				System.out.print(result[j]);
				if (j < comb.getP() - 1) {
					System.out.print(", ");
				}
			}
			System.out.println("}, ");
		}
		System.out.println("\n");
	}
}
