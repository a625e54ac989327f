/*
 * Collects the staged parts made by its factory methods so that one commit or one rollback reaches
 * every part, in the order the parts were created.
 */
package stau.metro.metrics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Staging {
	interface Part {
		void commit();
		void rollback();
	}

	private final List<Part> parts = new ArrayList<>();

	@NotNull
	public StagedCount count() {
		return add(new StagedCount());
	}

	@NotNull
	public <T> StagedSet<T> set() {
		return add(new StagedSet<>());
	}

	@NotNull
	public <K> CountsByKey<K> counts() {
		return add(new CountsByKey<>());
	}

	@NotNull
	public <K> MaximaByKey<K> maxima() {
		return add(new MaximaByKey<>());
	}

	public void commit() {
		for (Part part : parts) part.commit();
	}

	public void rollback() {
		for (Part part : parts) part.rollback();
	}

	/**
	 * Registers the part before returning it, so every part handed out gets later commits and
	 * rollbacks; parts are never removed.
	 */
	private <P extends Part> P add(P part) {
		parts.add(part);
		return part;
	}
}
