package com.galbevo.ps.custom.interactivevideo.webedit.resolver;

import com.galbevo.moddev.components.annotations.PublicComponent;

import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.forms.FormField;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This executable offers a way to create a video-url from a subset of its think.
 *
 */
@PublicComponent(name = "InteractiveVideoUrlParser")
@SuppressWarnings({"unused", "WeakerAccess"})
public class InteractiveVideoUrlParserExecutable implements Executable {

    public static final String PARAM_VIDEO_ID_FIELD = "videoIdField";
    public static final String PARAM_VIDEO_URL_PATTERN = "videoUrlPattern";

    // Quoted before replacement because "$", "{" and "}" are regex metacharacters. Every
    // occurrence in the pattern receives the id.
    public static final String URL_PATTERN_PLACEHOLDER = "${id}";

    /**
     * Parse the {@link Index} Field and return a String containing the needed video url.
     *
     * @param parameter the parameters.
     * @param out the io stream for normal message output.
     * @param err the io stream for error message output.
     *
     * @return Null if no video id exists (or url pattern is empty), the video url otherwise
     */
    @Override
    public Object execute(final Map<String, Object> parameter, final Writer out, final Writer err) {

        // Both parameters are checked lazily. The id field is required up front, but the URL
        // pattern is only required once an id has been found.
        if (!parameter.containsKey(PARAM_VIDEO_ID_FIELD)) {
            throw new IllegalArgumentException(String.format("Missing parameter '%s'!", PARAM_VIDEO_ID_FIELD));
        }

        final Object paramVideoId = parameter.get(PARAM_VIDEO_ID_FIELD);
        // The instanceof test also rejects a null value stored under the key.
        if (!(paramVideoId instanceof FormField)) {
            throw new IllegalArgumentException(String.format("Parameter '%s' must be a FormField (use #field.fieldName)!",
                                                             PARAM_VIDEO_ID_FIELD));
        }

        final FormField<?> videoIdField = (FormField<?>) paramVideoId;
        String videoId = null;

        // argument type is instance-of index -> parse video-id from first-element
        if (videoIdField.getType().isAssignableFrom(Index.class)) {
            // An FS_INDEX yields an Index, and only its first record's identifier is used as the
            // video id.
            final Index videoIndex = (Index) videoIdField.get();
            final Iterator<Index.Record> iterator = videoIndex.iterator();
            // An empty index leaves the id null, so null is returned without needing the pattern
            // parameter.
            if (iterator.hasNext()) {
                videoId = iterator.next().getIdentifier();
            }

        }
        // argument has other type, if its as String use its value as video-id
        else if (videoIdField.getType().isAssignableFrom(String.class)) {
            videoId = (String) videoIdField.get();
        } else {
            throw new IllegalArgumentException(String.format("Parameter '%s' must be an FS_INDEX or CMS_INPUT_TEXT!",
                                                             PARAM_VIDEO_ID_FIELD));
        }

        // check for video-URL-pattern parameter
        if (videoId != null) {

            // Required only when there is an id to insert.
            if (!parameter.containsKey(PARAM_VIDEO_URL_PATTERN)) {
                throw new IllegalArgumentException(String.format("Missing parameter '%s'!", PARAM_VIDEO_URL_PATTERN));
            }

            // the url with placeholder '${id}' where to put any id
            String videoUrlPattern = (String) parameter.get(PARAM_VIDEO_URL_PATTERN);
            // An empty pattern yields null, as documented for the return value.
            if (!Strings.isEmpty(videoUrlPattern)) {

                // missing/wrong placeholder in pattern... add one
                if (!videoUrlPattern.contains(URL_PATTERN_PLACEHOLDER)) {
                    // Without the placeholder the id is appended, e.g. "abc/" becomes "abc/${id}".
                    videoUrlPattern += URL_PATTERN_PLACEHOLDER;
                }

                // place video-id in pattern and return the video url
                return videoUrlPattern.replaceAll(Pattern.quote(URL_PATTERN_PLACEHOLDER), videoId);
            }
        }

        return null;
    }
}
