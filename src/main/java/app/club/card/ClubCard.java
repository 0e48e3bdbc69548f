package app.club.card;

/**
 * One club mission card as ClubMissionFragment loads it from the mission and partner tables and
 * ClubCardAdapter shows it. The names follow the mission columns (msmission_id, mserror,
 * msuser_category, msgroup, ...); id is the mission row's local _id.
 */
public class ClubCard {
    public String headline;
    public String title;
    public String description;
    public long missionId;
    public long id;
    public int treks;
    /** 0 not requested yet, 1 requested, 2 success, 3 canceled, 4 failed */
    public int status;
    public int error;
    public int userCategory;
    public int group;
    /** The end date as dd-MM-yyyy, or the stored string when it could not be parsed. */
    public String endDate;
    public String instructions;
    public String url;
    public String policyUrl;
    public String voucherKey;
    public String logoPath;
    public boolean hasCipaCode;
    public boolean validateVoucher;
    public boolean validateCpf;
    public boolean limitVoucher;
    public boolean uploadProfile;
}
