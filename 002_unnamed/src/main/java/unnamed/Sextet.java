package unnamed;

/** Six edit modes taken together: those of the six style entries of a menu. */
public final class Sextet {

	public final EditMode first;
	public final EditMode second;
	public final EditMode third;
	public final EditMode fourth;
	public final EditMode fifth;
	public final EditMode sixth;

	public Sextet(EditMode first, EditMode second, EditMode third, EditMode fourth, EditMode fifth, EditMode sixth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
		this.sixth = sixth;
	}
}
