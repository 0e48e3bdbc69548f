package app.club.card;

/**
 * Classe de modelo dos parceiros listados na tela de parceiros do clube.
 */
public class ClubPartner {
    public String logoFileName;
    public String name;
    public boolean checked;
    public long id;

    /**
     * Strings start empty, so callers never see null names or paths.
     */
    public ClubPartner() {
        logoFileName = "";
        name = "";
        checked = false;
        id = 0;
    }

    public void setChecked(boolean value){
        this.checked = value;
    }

}
