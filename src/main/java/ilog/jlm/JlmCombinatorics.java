package ilog.jlm;

import java.util.ArrayList;

/**
 * Set helpers for the deploy tool.
 */
public final class JlmCombinatorics
{
    private JlmCombinatorics()
    {
    }

    /**
     * The smallest set of names holding a name of every given set. Among sets of the same size,
     * the one whose names were met first wins.
     */
    public static Object[] minimalRepresentatives(String[][] sets)
    {
        ArrayList names = new ArrayList();
        for (int i = 0; i < sets.length; i++)
            for (int j = 0; j < sets[i].length; j++)
                if (!names.contains(sets[i][j]))
                    names.add(sets[i][j]);
        int n = names.size();
        // Choices of k names are tried in lexicographic order of their indices.
        for (int k = 0; k <= n; k++)
        {
            int[] chosen = new int[k];
            for (int i = 0; i < k; i++)
                chosen[i] = i;
            while (true)
            {
                Object[] candidate = new Object[k];
                for (int i = 0; i < k; i++)
                    candidate[i] = names.get(chosen[i]);
                if (hitsAll(candidate, sets))
                    return candidate;
                int i = k - 1;
                while (i >= 0 && chosen[i] == n - k + i)
                    i--;
                if (i < 0)
                    break;
                chosen[i]++;
                for (int j = i + 1; j < k; j++)
                    chosen[j] = chosen[j - 1] + 1;
            }
        }
        return new Object[0];
    }

    private static boolean hitsAll(Object[] candidate, String[][] sets)
    {
        for (int i = 0; i < sets.length; i++)
        {
            boolean hit = false;
            for (int j = 0; j < sets[i].length && !hit; j++)
                for (int c = 0; c < candidate.length && !hit; c++)
                    hit = candidate[c].equals(sets[i][j]);
            if (!hit)
                return false;
        }
        return true;
    }
}
