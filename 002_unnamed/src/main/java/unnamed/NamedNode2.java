/*
 * A ProjectDocument whose getName returns a constant string built once in the static initializer.
 */
package unnamed;

import annotations.Constant;

class NamedNode2 extends ProjectDocument
{
    @Override
    @Constant
    public String getName()
    {
        return NAME;
    }

    static
    {
        char[] array = "".toCharArray();

        int index = 0;

        do
        {
            int mask;

            switch (index % 7)
            {
                case 0:
                    mask = 14;
                    break;

                case 1:
                    mask = 116;
                    break;

                case 2:
                    mask = 76;
                    break;

                case 3:
                    mask = 89;
                    break;

                case 4:
                    mask = 94;
                    break;

                case 5:
                    mask = 80;
                    break;

                default:
                    mask = 46;
            }

            // Each character is XORed with 98 combined with a mask picked by its position modulo
            // 7, so the seven masks repeat in a cycle; the result is interned into NAME.
            array[index] ^= (char) (98 ^ mask);

            index++;
        }
        while (index < array.length);

        NAME = new String(array).intern();
    }

    /**
     * Assigned in the static block above; Java allows that assignment by simple name before the
     * declaration.
     */
    private static final String NAME;
}
