/*
 * Holds what CasPackage needs for the follow-up ingredients frame: the 4-byte department/PLU key,
 * this frame's ingredient bytes, and the full text from which the declared length is computed.
 */
package su.obvaza.netscales.cas;

public class DirectMessage {

    public byte[] getDeptPlu() {
        return deptPlu;
    }

    private final String ingredientsOriginal;

    private final byte[] ingredientsPart;

    private final byte[] deptPlu;

    public DirectMessage(byte[] deptPlu, byte[] ingredientsPart, String ingredientsOriginal) {
        this.deptPlu = deptPlu;
        this.ingredientsPart = ingredientsPart;
        this.ingredientsOriginal = ingredientsOriginal;
    }

    public byte[] getIngredientsPart() {
        return ingredientsPart;
    }

    public String getIngredientsOriginal() {
        return ingredientsOriginal;
    }
}
