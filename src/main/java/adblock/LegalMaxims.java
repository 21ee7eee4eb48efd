/*
 * Exposes a fixed list of seven Latin legal phrases through one static field.
 */
package adblock;

import java.util.List;

public abstract class LegalMaxims {
    public static final List maxims = kotlin.collections.CollectionsKt.listOf(new String[]{"Pacta sunt servanda", "Res ipsa loquitur", "Volenti non fit injuria", "Lex loci", "Ubi jus ibi remedium", "Nemo dat quod non habet", "Malum prohibitum"});
}
