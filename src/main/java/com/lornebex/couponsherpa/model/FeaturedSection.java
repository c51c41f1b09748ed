/*
 * Holds a featured-content response: error strings, top promotions and sections, each an array
 * that may be null. The indexed getters return null instead of throwing when the array is null or
 * the index falls outside 0 to length minus 1. The count getters report 0 for a null array, so a
 * caller can loop from 0 to the count without a null check. The error factory builds an instance
 * whose only content is one error.
 */
package com.lornebex.couponsherpa.model;

public class FeaturedSection {

	private String[] errors;
	private Promotion[] top_promotion;
	private Section[] sections;


	public FeaturedSection () {

	}

	/**
	 * Convenience method to build an instance that only carries the given error.
	 *
	 * @param internalError the single error of the instance
	 * @return a FeaturedSection holding just that error
	 */
	public static FeaturedSection newFeaturedSectionWithError(String internalError) {
		FeaturedSection f = new FeaturedSection();
		f.errors = new String[] { internalError };
		return f;
	}

	/**
	 * For example, with two errors, index 1 returns the second one, while index 2 or -1 return
	 * null.
	 */
	public String getError(int index) {
		if (errors == null) {
			return null;
		}

		if (index < 0) {
			return null;
		}

		if (index >= errors.length) {
			return null;
		}

		return errors[index];
	}

	public int getErrorCount() {
		return (errors == null) ? 0 : errors.length;
	}

	public String[] getErrors() {
		return errors;
	}

	public Promotion getPromotion(int index) {
		if (top_promotion == null) {
			return null;
		}

		if (index < 0) {
			return null;
		}

		if (index >= top_promotion.length) {
			return null;
		}

		return top_promotion[index];
	}

	public int getTopPromotionCount() {
		return (top_promotion == null) ? 0 : top_promotion.length;
	}

	public Promotion[] getTopPromotion() {
		return top_promotion;
	}

	public Section getSection(int index) {
		if (sections == null) {
			return null;
		}

		if (index < 0) {
			return null;
		}

		if (index >= sections.length) {
			return null;
		}

		return sections[index];
	}

	public int getSectionCount() {
		return (sections == null) ? 0 : sections.length;
	}

	public Section[] getSections() {
		return sections;
	}

	/**
	 * False for a null array and also for an empty one.
	 */
	public boolean hasErrors() { return (errors != null) && (errors.length > 0); }
}
