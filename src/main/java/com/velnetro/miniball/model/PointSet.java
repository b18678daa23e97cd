package com.velnetro.miniball.model;

public interface PointSet {
	int size();
	int dimension();
	double coord(int point, int axis);
}
