package unnamed;

public class ModuleOption {}
