package ch.ixdenor.commons.atlassian;

import com.atlassian.plugin.PluginParseException;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for basic comparisons of version numbers.
 * Assumes that version numbers are positive integers.
 *
 */
public class BuildNumberUtils {
    private static final Logger log = Logger.getLogger(BuildNumberUtils.class);

    private BuildNumberUtils() {
        // utility class: hide constructor
    }

    /**
     * Try to parse the build number string into an {@code Integer}.
     *
     * @param buildNumber      the buildNumber to parse
     * @param exceptionMessage the exception message if parsing failed
     * @return {@code Optional.empty()} if buildNumber is {@code null} or empty, a valid {@code Optional<Integer>} containing the parsed value if the buildNumber could be parsed, or throws a {@code PluginParseException} with the provided exception message
     */
    public static Optional<Integer> parseBuildNumberOrThrow(String buildNumber, String exceptionMessage) {
        // Null or empty means no bound is configured, so this yields empty instead of failing;
        // only a present, non-integer value throws.
        if (StringUtils.isEmpty(buildNumber)) {
            return Optional.empty();
        }

        Optional<Integer> parsedBuildNumber = parseBuildNumber(buildNumber);
        if (parsedBuildNumber.isPresent()) {
            return parsedBuildNumber;
        } else {
            throw new PluginParseException(exceptionMessage);
        }
    }

    /**
     * Returns {@code true} if the {@code currentBuildNumber} is within the range (&ge;{@code minBuildNumber} and &le;{@code maxBuildNumber})
     * @param currentBuildNumber the current build number
     * @param minBuildNumber optional min build number. If empty, it is assumed that there is no minimal build number
     * @param maxBuildNumber optional max build number. If empty, it is assumed that there is no maximal build number
     * @return {@code true} if the {@code currentBuildNumber} is within the range (&ge;{@code minBuildNumber} and &le;{@code maxBuildNumber})
     */
    public static boolean isBuildNumberInRange(String currentBuildNumber, Optional<Integer> minBuildNumber, Optional<Integer> maxBuildNumber) {
        // An unparseable current build number hides nothing: the restriction is skipped and true
        // is returned.
        Optional<Integer> parsedBuildNumber = parseBuildNumber(currentBuildNumber);
        if (!parsedBuildNumber.isPresent()) {
            log.info("Cannot parse Application build number. Ignoring restriction. " + currentBuildNumber);
            return true;
        }

        // Both bounds are inclusive. Example: 8100 with min 8000 and max 8100 is in range; 8101 is
        // not.
        return  isBuildNumberNotLessThanMin(parsedBuildNumber.get(), minBuildNumber) &&
                isBuildNumberNotGreaterThanMax(parsedBuildNumber.get(), maxBuildNumber);
    }

    /**
     * Try to parse the build number into an {@code Int}.
     * @param buildNumber build number to parse
     * @return {@code Optional.empty()} if the {@code buildNumber} could not be parsed or a valid {@code Optional<Integer>} with the parsed build number otherwise
     */
    private static Optional<Integer> parseBuildNumber(String buildNumber) {
        // parseInt also rejects null, whitespace and values outside int range, all mapped to
        // empty; a leading sign such as "-5" or "+5" is accepted.
        try {
            return Optional.of(Integer.parseInt(buildNumber));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    /**
     * Returns {@code true} if {@code buildNumber} is not less than {@code minBuildNumber} (or there is no min build number)
     * @param buildNumber the build number to check
     * @param minBuildNumber the optional min build number
     * @return {@code true} if {@code buildNumber} is not less than {@code minBuildNumber} (or there is no min build number)
     */
    private static boolean isBuildNumberNotLessThanMin(int buildNumber, Optional<Integer> minBuildNumber) {
        // An absent bound never excludes anything.
        return !minBuildNumber.isPresent() || buildNumber >= minBuildNumber.get();
    }

    /**
     * Returns {@code true} if {@code buildNumber} is not greater than {@code maxBuildNumber} (or there is no max build number)
     * @param buildNumber the build number to check
     * @param maxBuildNumber the optional max build number
     * @return {@code true} if {@code buildNumber} is not greater than {@code maxBuildNumber} (or there is no max build number)
     */
    private static boolean isBuildNumberNotGreaterThanMax(int buildNumber, Optional<Integer> maxBuildNumber) {
        return !maxBuildNumber.isPresent() || buildNumber <= maxBuildNumber.get();
    }
}
