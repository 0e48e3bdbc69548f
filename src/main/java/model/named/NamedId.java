/*
 * Labelled id: equality and hashCode use only id, truncated to int; toString returns label.
 */
package model.named;

public class NamedId {
	
	public String label;
	public long id;

	
	@Override
	public boolean equals(Object o){
		if (!(o instanceof NamedId)) {
			return false;
		}
		return ((NamedId)o).id == this.id;
	}
	
	@Override
	public int hashCode(){
		return (int)id;
	}
	
	@Override
	public String toString(){
		return this.label;
	}
	
}
