package com.velvira.common.jtc.repository.example;

import com.velvira.common.jtc.repository.type.Transformer;

/**
 * Keeps a {@link Genre} in a text column by its name.
 */
public class GenreTransformer implements Transformer<String, Genre> {

    @Override
    public Genre fromDbToTarget(String source) {
        // valueOf throws for text that is no constant name. Null maps to null both ways.
        return source == null ? null : Genre.valueOf(source);
    }

    @Override
    public String fromTargetToDb(Genre target) {
        return target == null ? null : target.name();
    }
}
