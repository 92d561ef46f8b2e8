package app.onboarding;

/**
 * The body-profile answers being edited (text as typed, "" when unanswered) and the values last
 * saved, so that only changed fields are sent. The onboarding drafts call the saved values saved*,
 * the body-profile wizard original*.
 */
public final class BodyDraft {
    public String gender = "";
    public String height = "";
    public String weight = "";
    public String birthYear = "";
    public String birthMonth = "";
    public String birthDay = "";
    public String trainingIntent = "";
    /** The intent was answered on this page, including an explicit empty answer. */
    public boolean intentTouched;
    public boolean trainingIntentEdited;

    public String savedGender = "";
    public String savedHeight = "";
    public String savedWeight = "";
    public String savedBirthDate = "";
    public String savedTrainingIntent = "";

    public String originalGender = "";
    public String originalHeight = "";
    public String originalWeight = "";
    public String originalBirth = "";
    public String originalIntent = "";

    /** The signed-in user's profile as the wizard reads it: the values read are the originals. */
    public static BodyDraft parse(long userId, org.json.JSONObject user) {
        BodyDraft draft = OnboardingDrafts.parseProfile(userId, user);
        draft.originalGender = draft.savedGender;
        draft.originalHeight = draft.savedHeight;
        draft.originalWeight = draft.savedWeight;
        draft.originalBirth = draft.savedBirthDate;
        draft.originalIntent = draft.savedTrainingIntent;
        return draft;
    }
}
