/*
 * Holds one player's name, steps, time and score, with the difficulty label derived from the
 * score.
 */
package net.selvovex.mind.skillz.multiplayer.model;

public class PlayerScore {
	private String name;
	private long steps;
	private long score;
	private long time;

	public long getSteps() {
		return steps;
	}

	public String getName() {
		return name;
	}

	public String getDifficultyLabel() {
		return DifficultyLabels.labelFor(score);
	}

	public long getTime() {
		return time;
	}

	public long getScore() {
		return score;
	}

	public void incrementScore() {
		score += 1;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public void setName(String displayName) {
		this.name = displayName;
	}

	public void setTime(long time) {
		this.time = time;
		
	}

	/**
	 * The larger value is kept: with score 50, updateBestScore(30) leaves 50 and
	 * updateBestScore(80) sets 80.
	 */
	public void updateBestScore(long s) {
		if (s>score) score = s;
	}
	
}
